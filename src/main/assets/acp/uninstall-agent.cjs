// Removes a managed agent's npm installation from the terminal and reports what is left on disk.
// Run as: node -e '<this script>' -- <strategy> [--probe]
//   strategy "npm:<package>:<command>": the package installed with npm install -g and its command;
//   strategy "deepseek_v1": the retired DeepSeek harness packages and commands.
// With --probe nothing is removed. The last line is the report the app reads:
// __OMNI_AGENT_UNINSTALL__{<ok key>, managedFilesRemain, commandPresent, externalCommands, error}
// Commands of the same name that are not links into the managed packages are left in place and
// listed as externalCommands.
const fs = require('node:fs');
const path = require('node:path');

// The key the app's report parser reads for whether the run went through.
const OK_KEY = '';
const PREFIXES = ['/root/.npm-global', '/usr/local'];
const RETIRED = {
  deepseek_v1: {
    packages: ['@deepseek-ai/dsh', '@deepseek-ai/dsh-acp-demo', '@openma/deepseek-harness-acp'],
    commands: ['dsh', 'dsh-acp', 'dsh-acp-android', 'dsh-acp-demo'],
  },
};

const strategy = process.argv[1] || '';
const probe = process.argv.slice(2).includes('--probe');

function plan(id) {
  if (RETIRED[id]) return RETIRED[id];
  const match = /^npm:(.+):([^:/]+)$/.exec(id);
  return match ? { packages: [match[1]], commands: [match[2]] } : null;
}

function exists(file) {
  try {
    fs.lstatSync(file);
    return true;
  } catch (error) {
    return false;
  }
}

function linkTarget(file) {
  try {
    if (!fs.lstatSync(file).isSymbolicLink()) return null;
    return path.resolve(path.dirname(file), fs.readlinkSync(file));
  } catch (error) {
    return null;
  }
}

let ok = true;
let error = null;
const selected = plan(strategy);
if (!selected) {
  ok = false;
  error = 'Unknown uninstall strategy: ' + strategy;
}
const packageDirs = selected
  ? PREFIXES.flatMap((prefix) => selected.packages.map((name) => path.join(prefix, 'lib/node_modules', name)))
  : [];
const isManaged = (target) => target !== null && packageDirs.some((dir) => target === dir || target.startsWith(dir + '/'));
const managedCommands = [];
const externalCommands = [];
if (selected) {
  const searchDirs = [...new Set([...PREFIXES.map((prefix) => path.join(prefix, 'bin')), ...(process.env.PATH || '').split(':').filter(Boolean)])];
  for (const command of selected.commands) {
    for (const dir of searchDirs) {
      const file = path.join(dir, command);
      if (!exists(file)) continue;
      if (isManaged(linkTarget(file))) managedCommands.push(file);
      else externalCommands.push(file);
    }
  }
  if (!probe) {
    try {
      for (const file of managedCommands) fs.rmSync(file, { force: true });
      for (const dir of packageDirs) fs.rmSync(dir, { recursive: true, force: true });
    } catch (failure) {
      ok = false;
      error = String(failure && failure.message ? failure.message : failure);
    }
  }
}
const report = {
  [OK_KEY]: ok,
  managedFilesRemain: packageDirs.some(exists),
  commandPresent: managedCommands.some(exists),
  externalCommands: [...new Set(externalCommands)],
  error,
};
console.log('__OMNI_AGENT_UNINSTALL__' + JSON.stringify(report));

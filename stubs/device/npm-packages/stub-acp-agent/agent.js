#!/usr/bin/env node
// Stand-in for an ACP agent command-line tool (the agents the app installs with npm and runs in its
// terminal): it speaks newline-delimited JSON-RPC 2.0 on stdin/stdout. initialize, session/new,
// session/prompt (the answer streams as session/update agent_message_chunk notifications, one word
// at a time, then the prompt's response with its stop reason), session/cancel (a notification that
// ends the running prompt with stopReason "cancelled"). The answer is computed from the prompt: its
// text echoed back with its word count. `--version` prints the package's version.
const readline = require('node:readline');
const { version } = require('./package.json');

if (process.argv.includes('--version')) {
  console.log(version);
  process.exit(0);
}

const PAUSE_MS = Number(process.env.STUB_ACP_AGENT_PAUSE_MS || 150);
const sessions = new Map();
let nextSession = 1;

function send(message) {
  process.stdout.write(JSON.stringify({ jsonrpc: '2.0', ...message }) + '\n');
}

function promptText(blocks) {
  return (blocks || [])
    .map((block) => (block.type === 'text' ? block.text : block.type === 'resource_link' ? block.uri : ''))
    .filter(Boolean)
    .join('\n');
}

async function prompt(id, params) {
  const session = sessions.get(params.sessionId);
  if (!session) return send({ id, error: { code: -32602, message: 'Unknown session: ' + params.sessionId } });
  session.cancelled = false;
  const text = promptText(params.prompt);
  const words = text.split(/\s+/).filter(Boolean);
  const answer = `You said "${text}" (${words.length} word${words.length === 1 ? '' : 's'}).`;
  session.turns += 1;
  for (const piece of answer.match(/\S+\s*/g) || []) {
    await new Promise((resolve) => setTimeout(resolve, PAUSE_MS));
    if (session.cancelled) return send({ id, result: { stopReason: 'cancelled' } });
    send({
      method: 'session/update',
      params: { sessionId: params.sessionId, update: { sessionUpdate: 'agent_message_chunk', content: { type: 'text', text: piece } } },
    });
  }
  send({ id, result: { stopReason: 'end_turn' } });
}

function handle(message) {
  const { id, method, params = {} } = message;
  switch (method) {
    case 'initialize':
      return send({ id, result: { protocolVersion: 1, agentCapabilities: { loadSession: false }, authMethods: [] } });
    case 'session/new': {
      const sessionId = 'stub-session-' + nextSession++;
      sessions.set(sessionId, { cwd: params.cwd, turns: 0, cancelled: false });
      return send({ id, result: { sessionId } });
    }
    case 'session/prompt':
      return prompt(id, params);
    case 'session/cancel': {
      const session = sessions.get(params.sessionId);
      if (session) session.cancelled = true;
      return undefined;
    }
    default:
      if (id !== undefined) send({ id, error: { code: -32601, message: 'Method not found: ' + method } });
      return undefined;
  }
}

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (!line.trim()) return;
  let message;
  try {
    message = JSON.parse(line);
  } catch (error) {
    process.stderr.write('not JSON: ' + line + '\n');
    return;
  }
  Promise.resolve(handle(message)).catch((error) => process.stderr.write(String(error.stack || error) + '\n'));
});

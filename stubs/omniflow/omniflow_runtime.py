#!/usr/bin/env python3
"""Stand-in for OmniFlow's Python runtime (outside code that can't be had here).

The app starts it for one operation and sends {"operation", "payload"} as the first line; it answers
with JSON lines: host calls {"host_call", "id", "payload"} (each answered by the app with {"id",
"result"} or {"id", "error"}), then {"result"} or {"error"}. Its tools do their work through the
host calls:
  installed_apps          the phone's launchable apps
  record_run {goal, steps} begins a run, records each step, finishes it; gives the run id
  run_logs {limit, offset, source, status, model, query}   the run logs
  run_log {run_id}        one run log with its steps
  host_call {name, payload}  one host call as the runtime would make it
"""
import json
import sys
import uuid

TOOLS = {
    "installed_apps": "List the phone's launchable apps.",
    "record_run": "Record a run with its steps in the phone's run log.",
    "run_logs": "List the phone's run logs.",
    "run_log": "Read one run log.",
    "host_call": "Make one host call.",
}

_next_id = 0


def send(message):
    sys.stdout.write(json.dumps(message) + "\n")
    sys.stdout.flush()


def host(name, payload=None):
    global _next_id
    _next_id += 1
    send({"host_call": name, "id": _next_id, "payload": payload or {}})
    reply = json.loads(sys.stdin.readline())
    if "error" in reply:
        raise RuntimeError(reply["error"])
    return reply.get("result")


def call_tool(name, args):
    if name == "installed_apps":
        apps = host("installed_apps")
        return {"apps": apps, "count": len(apps)}
    if name == "record_run":
        run_id = args.get("run_id") or "run-" + uuid.uuid4().hex[:12]
        steps = args.get("steps") or []
        host("begin_run", {"run_id": run_id, "goal": args.get("goal", ""), "source": "omniflow", "tool_name": "record_run"})
        for index, step in enumerate(steps):
            host("record_step", {"run_id": run_id, "step": {"index": index, "action": step}})
        host("finish_run", {"run_id": run_id, "success": True, "done_reason": "finished"})
        return {"run_id": run_id, "steps": len(steps)}
    if name == "run_logs":
        return host("list_run_logs", args)
    if name == "run_log":
        return host("get_run_log", args)
    if name == "host_call":
        return {"value": host(args.get("name", ""), args.get("payload") or {})}
    raise ValueError("unknown_tool:" + name)


def main():
    request = json.loads(sys.stdin.readline())
    operation, payload = request.get("operation"), request.get("payload") or {}
    try:
        if operation == "tools/list":
            result = {"tools": [{"name": n, "description": d} for n, d in TOOLS.items()]}
        elif operation == "tools/call":
            result = call_tool(payload.get("name", ""), payload.get("arguments") or {})
        else:
            raise ValueError("unsupported_operation:" + str(operation))
        send({"result": result})
    except Exception as error:  # the app reports the runtime's error
        send({"error": str(error)})


if __name__ == "__main__":
    main()

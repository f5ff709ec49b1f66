#!/usr/bin/env bash
# Stand-in for the agent's action endpoint (the agent is another program), for runs of the alert
# webhooks: listens on 127.0.0.1:$AGENT_PORT, prints each request it is sent (path and JSON body)
# and answers {"code": 0, "msg": "ok"}. Writes monitoring-tools.json (agent port and protocol) into
# UPLOAD_DIR when none is there, so that the actions for host 127.0.0.1 reach it. Settings:
# AGENT_PORT (DB_PORT + 4000, i.e. 7307), UPLOAD_DIR (<repo>/target-uploads/). Runs in the foreground.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
AGENT_PORT=${AGENT_PORT:-$((${DB_PORT:-3307} + 4000))}
UPLOAD_DIR=${UPLOAD_DIR:-$ROOT/target-uploads/}
mkdir -p "$UPLOAD_DIR"
[ -f "$UPLOAD_DIR/monitoring-tools.json" ] ||
	echo "{\"ycAgentPort\": \"$AGENT_PORT\", \"ycAgentProtocol\": \"http\"}" >"$UPLOAD_DIR/monitoring-tools.json"
exec python3 - "$AGENT_PORT" <<'PY'
import http.server, sys

class Agent(http.server.BaseHTTPRequestHandler):
	def do_POST(self):
		body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
		print(self.path, body, flush=True)
		answer = b'{"code": 0, "msg": "ok"}'
		self.send_response(200)
		self.send_header('Content-Type', 'application/json')
		self.send_header('Content-Length', str(len(answer)))
		self.end_headers()
		self.wfile.write(answer)

print('agent action endpoint on http://127.0.0.1:%s/action' % sys.argv[1], flush=True)
http.server.HTTPServer(('127.0.0.1', int(sys.argv[1])), Agent).serve_forever()
PY

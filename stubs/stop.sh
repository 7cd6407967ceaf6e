#!/bin/bash
# Stops the stand-ins that start.sh started: the stand-in backend (stubs/server) and prosody (stubs/xmpp).
STUBS="$(cd "$(dirname "$0")" && pwd)"
DATA="${STUBS_DATA:-/tmp/mobileloc-stubs}"
if [ -f "$DATA/server.pid" ]; then
    PID="$(cat "$DATA/server.pid")"
    if kill "$PID" 2>/dev/null; then
        for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$DATA/server.pid"
fi
if [ -f "$STUBS/xmpp/stop-prosody.sh" ]; then
    bash "$STUBS/xmpp/stop-prosody.sh"
fi
echo "stand-ins stopped"

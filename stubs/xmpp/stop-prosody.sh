#!/bin/bash
# Stops the stand-in XMPP server that start-prosody.sh started (SIGTERM to the pid in its pidfile).
DATA="${STUBS_DATA:-/tmp/mobileloc-stubs}/prosody"
[ -f "$DATA/prosody.pid" ] || exit 0
PID="$(cat "$DATA/prosody.pid")"
if kill "$PID" 2>/dev/null; then
    for _ in $(seq 1 100); do kill -0 "$PID" 2>/dev/null || break; sleep 0.05; done
fi
rm -f "$DATA/prosody.pid"

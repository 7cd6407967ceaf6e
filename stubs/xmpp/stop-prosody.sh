#!/bin/bash
# Stops the stand-in XMPP server that start-prosody.sh started (SIGTERM to the pid in its pidfile, then waits).
DATA="${STUBS_DATA:-/tmp/mobileloc-stubs}/prosody"
[ -f "$DATA/prosody.pid" ] || exit 0
if [ -z "$PROSODY_LOCKED" ]; then
    exec 9>>"$DATA/.lock"
    flock 9
fi
PID="$(cat "$DATA/prosody.pid")"
if kill "$PID" 2>/dev/null; then
    for _ in $(seq 1 200); do kill -0 "$PID" 2>/dev/null || break; sleep 0.05; done
fi
rm -f "$DATA/prosody.pid"

#!/bin/bash
# Starts the stand-in XMPP server (Debian prosody, config stubs/xmpp/prosody.cfg.lua) on 127.0.0.1:15222 in the
# background and waits for the port; a running one (by its pidfile) is stopped first. Run folder:
# ${STUBS_DATA:-/tmp/mobileloc-stubs}/prosody (accounts, pidfile, log, a self-signed certificate made here with
# openssl, and the two local modules).
set -e
XMPP="$(cd "$(dirname "$0")" && pwd)"
export STUBS_DATA="${STUBS_DATA:-/tmp/mobileloc-stubs}"
DATA="$STUBS_DATA/prosody"
mkdir -p "$DATA/certs" "$DATA/plugins"
exec 9>>"$DATA/.lock"
flock 9                      # one start/stop at a time
PROSODY_LOCKED=1 bash "$XMPP/stop-prosody.sh"
port_open() { (exec 3<>/dev/tcp/127.0.0.1/15222) 2>/dev/null; }
if port_open; then
    echo "port 15222 is in use by a process not in $DATA/prosody.pid; not starting a second server" >&2
    exit 1
fi
cp "$XMPP"/plugins/*.lua "$DATA/plugins/"
if [ ! -s "$DATA/certs/mobileloc.local.crt" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/CN=mobileloc.local" \
        -keyout "$DATA/certs/mobileloc.local.key" -out "$DATA/certs/mobileloc.local.crt" 2>/dev/null
fi
nohup prosody --config "$XMPP/prosody.cfg.lua" -F >"$DATA/console.log" 2>&1 9>&- &
PID=$!
for _ in $(seq 1 300); do
    if port_open; then echo "prosody up (pid $PID)"; exit 0; fi
    kill -0 $PID 2>/dev/null || break
    sleep 0.1
done
echo "prosody did not come up" >&2; cat "$DATA/console.log" "$DATA/prosody.log" >&2 2>/dev/null; exit 1

#!/bin/bash
# Starts the stand-ins in the background: the stand-in backend (stubs/server: the app's web API on
# 127.0.0.1:18080 and the fixed outside hosts on 127.0.0.1:80) and the XMPP server (prosody, when
# stubs/xmpp/start-prosody.sh is there). Data folder: $STUBS_DATA (default /tmp/mobileloc-stubs).
set -e
STUBS="$(cd "$(dirname "$0")" && pwd)"
export STUBS_DATA="${STUBS_DATA:-/tmp/mobileloc-stubs}"
DATA="$STUBS_DATA"
mkdir -p "$DATA"
bash "$STUBS/stop.sh" >/dev/null 2>&1 || true

wait_port() { # host port seconds
    for _ in $(seq 1 $(( $3 * 10 ))); do
        (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null && return 0
        sleep 0.1
    done
    echo "port $1:$2 not up after $3 s" >&2
    return 1
}

rm -rf "$DATA/server-classes"
javac -nowarn -encoding UTF-8 -d "$DATA/server-classes" "$STUBS"/server/stubserver/*.java
nohup java -cp "$DATA/server-classes" -Dstubs.dir="$STUBS" -Dstubs.data="$DATA" $STUBS_SERVER_OPTS \
    stubserver.Main >"$DATA/server.log" 2>&1 &
echo $! >"$DATA/server.pid"
wait_port 127.0.0.1 18080 30
wait_port 127.0.0.1 80 30

if [ -f "$STUBS/xmpp/start-prosody.sh" ]; then
    bash "$STUBS/xmpp/start-prosody.sh"
fi
echo "stand-ins up (data in $DATA)"

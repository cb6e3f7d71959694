#!/bin/bash
# Runs a command with the cloud service's stand-in (stubs/cloud/CloudStandIn.java) running on this
# machine, the plug-in pointed at it by -Dprirovio.cloud.url in JAVA_OPTS; stops it afterwards.
#   STANDIN_PORT (default 0: any free port), STANDIN_USER / STANDIN_PASSWORD: the account it accepts
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
export STANDIN_USER=${STANDIN_USER:-demo@example.com} STANDIN_PASSWORD=${STANDIN_PASSWORD:-demo123}
mkdir -p "$ROOT/work"
LOG=$ROOT/work/standin.log
java "$ROOT/stubs/cloud/CloudStandIn.java" --port "${STANDIN_PORT:-0}" --user "$STANDIN_USER" --password "$STANDIN_PASSWORD" >"$LOG" 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null || true' EXIT
for _ in $(seq 100); do grep -q "listening on" "$LOG" && break; sleep 0.2; done
URL=$(grep -o "http://[^ ]*" "$LOG" | head -1)
[ -n "$URL" ] || { cat "$LOG"; exit 1; }
echo "cloud stand-in at $URL (account $STANDIN_USER)"
export JAVA_OPTS="${JAVA_OPTS:-} -Dprirovio.cloud.url=$URL -Dpack.tests.user=$STANDIN_USER -Dpack.tests.password=$STANDIN_PASSWORD"
"$@"

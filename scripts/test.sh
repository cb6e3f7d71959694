#!/bin/bash
# Builds everything, then runs the tests inside the IDE workbench under Xvfb, the cloud stand-in running.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
mvn -B -q package
exec timeout --kill-after=30 1200 scripts/with-standin.sh scripts/run-uitests.sh

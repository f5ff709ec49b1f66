#!/usr/bin/env bash
# Builds every module and runs all tests, starting the private MariaDB first.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
bash "$ROOT/scripts/db.sh"
cd "$ROOT"
mvn -B -ntp -Ddb.port="${DB_PORT:-3307}" verify "$@"

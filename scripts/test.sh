#!/usr/bin/env bash
# Builds every module and runs all tests, starting the private MariaDB and the S3-compatible server first.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DB_PORT=${DB_PORT:-3307}
S3_PORT=${S3_PORT:-$((DB_PORT + 1000))}
bash "$ROOT/scripts/db.sh"
DB_PORT=$DB_PORT S3_PORT=$S3_PORT bash "$ROOT/scripts/s3.sh"
cd "$ROOT"
mvn -B -ntp -Ddb.port="$DB_PORT" -Ds3.port="$S3_PORT" verify "$@"

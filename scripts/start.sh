#!/usr/bin/env bash
# Starts MariaDB and the web application in Jetty on http://localhost:${PORT:-8080}/
# With S3=1 the S3-compatible server (scripts/s3.sh) is started too; the SMTP server (scripts/smtp.sh)
# is, unless SMTP=0. The discount service of the course is not called: its test answer is given.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
bash "$ROOT/scripts/db.sh"
[ "${S3:-0}" = 1 ] && bash "$ROOT/scripts/s3.sh"
SMTP_PORT=${SMTP_PORT:-$((${DB_PORT:-3307} + 2000))}
[ "${SMTP:-1}" = 1 ] && SMTP_PORT=$SMTP_PORT bash "$ROOT/scripts/smtp.sh"
UPLOAD_DIR=${UPLOAD_DIR:-$ROOT/target-uploads/}
mkdir -p "$UPLOAD_DIR"
cd "$ROOT"
exec mvn -B -ntp -pl 002_renvalor -am -DskipTests -Djetty.port="${PORT:-8080}" \
	-DJDBC_URL="jdbc:mysql://127.0.0.1:${DB_PORT:-3307}/renvalor" -DJDBC_USER=renvalor -DJDBC_PASSWORD=renvalor \
	-DuploadDir="$UPLOAD_DIR" -DSMTP_HOST=127.0.0.1 -DSMTP_PORT="$SMTP_PORT" \
	-DparityDealResponse='{"discountPercentage":"40","couponCode":"TEST40","country":"India"}' \
	"$@" org.eclipse.jetty:jetty-maven-plugin:run

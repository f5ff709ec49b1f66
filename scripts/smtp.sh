#!/usr/bin/env bash
# Starts the SMTP server for runs of the e-mail jobs: GreenMail standalone on 127.0.0.1, accepting
# mail for any address (nothing is delivered). Received mail can be read through its API:
# curl http://127.0.0.1:$SMTP_API_PORT/api/user/<address>/messages
# Fetches the jar through Maven. Settings: SMTP_PORT (DB_PORT + 2000, i.e. 5307), SMTP_API_PORT
# (DB_PORT + 3000), SMTP_DIR (<repo>/target-smtp/<port>). "smtp.sh stop" stops it.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DB_PORT=${DB_PORT:-3307}
SMTP_PORT=${SMTP_PORT:-$((DB_PORT + 2000))}
SMTP_API_PORT=${SMTP_API_PORT:-$((DB_PORT + 3000))}
SMTP_DIR=${SMTP_DIR:-$ROOT/target-smtp/$SMTP_PORT}
VERSION=2.1.13
JAR=$ROOT/target-smtp/greenmail-standalone-$VERSION.jar

if [ "${1:-start}" = stop ]; then
	[ -f "$SMTP_DIR/smtp.pid" ] && kill "$(cat "$SMTP_DIR/smtp.pid")" 2>/dev/null || true
	rm -f "$SMTP_DIR/smtp.pid"
	exit 0
fi

up() { (exec 3<>"/dev/tcp/127.0.0.1/$SMTP_PORT") 2>/dev/null; }

if ! up; then
	if [ ! -f "$JAR" ]; then
		mvn -q -B -ntp -f "$ROOT/pom.xml" -N dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$VERSION \
			-DoutputDirectory="$ROOT/target-smtp"
	fi
	mkdir -p "$SMTP_DIR"
	nohup java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port="$SMTP_PORT" -Dgreenmail.auth.disabled \
		-Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port="$SMTP_API_PORT" \
		-jar "$JAR" >"$SMTP_DIR/smtp.log" 2>&1 &
	echo $! >"$SMTP_DIR/smtp.pid"
	for _ in $(seq 1 60); do
		up && break
		sleep 1
	done
	up || { echo "the SMTP server did not start, see $SMTP_DIR/smtp.log" >&2; exit 1; }
fi
echo "SMTP on 127.0.0.1:$SMTP_PORT (mail API on http://127.0.0.1:$SMTP_API_PORT/)"

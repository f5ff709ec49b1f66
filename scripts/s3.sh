#!/usr/bin/env bash
# Starts the S3-compatible server for runs and tests of remote storage: s3proxy (filesystem backend)
# on 127.0.0.1, access key "local-identity", secret key "local-credential". Fetches the jar through Maven.
# Settings: S3_PORT (DB_PORT + 1000, i.e. 4307), S3_DIR (<repo>/target-s3/<port>). "s3.sh stop" stops it.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DB_PORT=${DB_PORT:-3307}
S3_PORT=${S3_PORT:-$((DB_PORT + 1000))}
S3_DIR=${S3_DIR:-$ROOT/target-s3/$S3_PORT}
JAR=$ROOT/target-s3/s3proxy-2.7.0-jar-with-dependencies.jar

if [ "${1:-start}" = stop ]; then
	[ -f "$S3_DIR/s3proxy.pid" ] && kill "$(cat "$S3_DIR/s3proxy.pid")" 2>/dev/null || true
	rm -f "$S3_DIR/s3proxy.pid"
	exit 0
fi

up() { curl -s -o /dev/null "http://127.0.0.1:$S3_PORT/"; }

if ! up; then
	if [ ! -f "$JAR" ]; then
		mvn -q -B -ntp -f "$ROOT/pom.xml" -N dependency:copy -Dartifact=org.gaul:s3proxy:2.7.0:jar:jar-with-dependencies \
			-DoutputDirectory="$ROOT/target-s3"
	fi
	mkdir -p "$S3_DIR/data"
	cat >"$S3_DIR/s3proxy.conf" <<CONF
s3proxy.endpoint=http://127.0.0.1:$S3_PORT
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=local-identity
s3proxy.credential=local-credential
jclouds.provider=filesystem
jclouds.filesystem.basedir=$S3_DIR/data
CONF
	nohup java -jar "$JAR" --properties "$S3_DIR/s3proxy.conf" >"$S3_DIR/s3proxy.log" 2>&1 &
	echo $! >"$S3_DIR/s3proxy.pid"
	for _ in $(seq 1 60); do
		up && break
		sleep 1
	done
	up || { echo "s3proxy did not start, see $S3_DIR/s3proxy.log" >&2; exit 1; }
fi
echo "S3 on http://127.0.0.1:$S3_PORT (local-identity / local-credential)"

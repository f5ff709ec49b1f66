#!/usr/bin/env bash
# Starts a private MariaDB (own datadir, socket and port), creates the database and user and loads
# 003_renvalor/src/main/resources/schema.sql. Installs mariadb-server from Debian when it is missing.
# Settings: DB_PORT (3307), DB_DIR (<repo>/target-db). "db.sh stop" stops it.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DB_PORT=${DB_PORT:-3307}
DB_DIR=${DB_DIR:-$ROOT/target-db}
SOCK=$DB_DIR/mysqld.sock
CLIENT="mariadb --protocol=socket -S $SOCK -uroot"

if [ "${1:-start}" = stop ]; then
	[ -S "$SOCK" ] && mariadb-admin --protocol=socket -S "$SOCK" -uroot shutdown || true
	exit 0
fi

if ! command -v mariadbd >/dev/null 2>&1; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q >/dev/null
	apt-get install -y -q mariadb-server mariadb-client >/dev/null
fi

if ! $CLIENT -e 'select 1' >/dev/null 2>&1; then
	if [ ! -d "$DB_DIR/data/mysql" ]; then
		mkdir -p "$DB_DIR"
		mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$DB_DIR/data" \
			--auth-root-authentication-method=socket >"$DB_DIR/install.log" 2>&1
	fi
	nohup mariadbd --no-defaults --user="$(id -un)" --datadir="$DB_DIR/data" --socket="$SOCK" \
		--port="$DB_PORT" --bind-address=127.0.0.1 --pid-file="$DB_DIR/mysqld.pid" \
		--log-error="$DB_DIR/error.log" --sql-mode=NO_ENGINE_SUBSTITUTION >/dev/null 2>&1 &
	for _ in $(seq 1 60); do
		$CLIENT -e 'select 1' >/dev/null 2>&1 && break
		sleep 1
	done
fi

$CLIENT <<SQL
CREATE DATABASE IF NOT EXISTS renvalor CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'renvalor'@'127.0.0.1' IDENTIFIED BY 'renvalor';
CREATE USER IF NOT EXISTS 'renvalor'@'localhost' IDENTIFIED BY 'renvalor';
GRANT ALL ON renvalor.* TO 'renvalor'@'127.0.0.1';
GRANT ALL ON renvalor.* TO 'renvalor'@'localhost';
SQL
$CLIENT renvalor < "$ROOT/003_renvalor/src/main/resources/schema.sql"
echo "MariaDB on 127.0.0.1:$DB_PORT, database renvalor"

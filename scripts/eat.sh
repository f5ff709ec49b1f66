#!/usr/bin/env bash
# Runs com.elnoza.api.EATApplication on the heap dump named as the first argument.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
mvn -B -q -ntp -pl 001_com -am -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/run.cp
exec java -cp "001_com/target/classes:stubs/target/classes:$(cat 001_com/target/run.cp)" com.elnoza.api.EATApplication "$@"

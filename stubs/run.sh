#!/usr/bin/env bash
# Stands in for the app's server: compiles and starts the backend stub (port $1, default 8087) until killed.
set -euo pipefail
cd "$(dirname "$0")/.."
H2=$HOME/.m2/repository/com/h2database/h2/2.3.232/h2-2.3.232.jar
[ -f "$H2" ] || mvn -q -ntp dependency:get -Dartifact=com.h2database:h2:2.3.232
mkdir -p target/stub
javac -nowarn -encoding UTF-8 -d target/stub -cp "$H2" stubs/java/efsm/stub/*.java
exec java -cp "target/stub:stubs/resources:$H2" efsm.stub.BackendStub "${1:-8087}"

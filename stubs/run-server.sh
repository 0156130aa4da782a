#!/bin/bash
# Starts the stub server (the app's server stand-in) on 127.0.0.1 port 80 (root needed for port 80).
# The app reaches it through stubs/hosts, which maps every *.example host the app names to 127.0.0.1.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile
GSON=$(mvn -q -B dependency:build-classpath -Dmdep.includeArtifactIds=gson -Dmdep.outputFile=/dev/stdout)
exec java -cp target/test-classes:"$GSON" com.meldaria.freight.stub.StubServer "${1:-80}"

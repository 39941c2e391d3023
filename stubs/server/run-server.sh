#!/bin/bash
# Starts the replacement server (stands in for the app's servers): stubs/server/run-server.sh [PORT [DATA_FOLDER]]
# HTTP on PORT (default 8080), HTTPS on PORT+1; data folder default target/server-data (users in users.properties: USER=password).
# The app's JVM trusts the HTTPS certificate made at the first start with
#   -Djavax.net.ssl.trustStore=DATA_FOLDER/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -e
cd "$(dirname "$0")/../.."
port=${1:-8080}; data=${2:-target/server-data}
mkdir -p target/server-classes "$data"
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/server.classpath >/dev/null
cp=$(cat target/server.classpath)
javac -nowarn -d target/server-classes -cp "$cp" stubs/server/*.java
exec java -cp "target/server-classes:$cp" server.ReplacementServer "$port" "$data"

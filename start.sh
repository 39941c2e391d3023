#!/bin/bash
# The start: ./start.sh [commands-file]  (lines "<commandId> <commandName> <argsJson>"; stdin without a file)
# Builds the app and the host, then Robolectric runs NAVmobileApplication and its launcher activity.
set -e
[ -n "$1" ] && set -- "$(realpath "$1")"
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
mvn -q -B -DskipTests test-compile </dev/null
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.cp </dev/null
# START_JAVA_OPTS: e.g. the replacement server's trust store and -Dpayments.checkout.url (see README).
exec java -Xmx2g -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED $START_JAVA_OPTS \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/start.cp)" \
  com.galvovio.navmobile.start.StartSession "$@"

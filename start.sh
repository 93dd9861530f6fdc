#!/bin/sh
# The start: builds, then runs the app under Robolectric the way a phone runs it (NodeLauncher).
# Taps come from standard input, one a line: toggle, pin, battery, wait N, quit.
set -e
cd "$(dirname "$0")"
# Maven's plugins would read standard input away from the app.
mvn -B -q -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.bralavan.node.NodeLauncher

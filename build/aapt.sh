#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes, and compiles
# src/main/res with Debian's aapt into target/resources.apk, writing the androidx R classes.
# The app's own R.java stays the hand-kept one in src; res/values/public.xml gives it the same numbers.
set -e
framework_res="$1"
cd "$(dirname "$0")/../target"
mkdir -p aar classes generated-sources/r
for a in aars/*.aar; do
  n=$(basename "$a" .aar)
  rm -rf "aar/$n" && mkdir -p "aar/$n"
  (cd "aar/$n" && jar xf "../../$a")
  if [ -f "aar/$n/classes.jar" ]; then (cd classes && jar xf "../aar/$n/classes.jar"); fi
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -S aar/appcompat/res -S aar/appcompat-resources/res -S aar/core/res --auto-add-overlay \
  --custom-package androidx.appcompat --extra-packages androidx.appcompat.resources:androidx.core \
  -I "$framework_res" -J generated-sources/r -F resources.apk

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put
# in target/aar onto the class paths, and links the app's resources with Debian's aapt (v1) into
# target/resources.ap_, writing the library R classes to target/generated-sources/r. The app keeps
# its own R.java, whose ids res/values/public.xml pins.
set -euo pipefail
t=target
unpack() { # $1: folder of .aar files, $2: where their classes go
  mkdir -p "$2"
  for f in "$t/aar/$1"/*.aar; do
    d="$t/aar/x/$(basename "$f" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      # aapt v1 does not know aapt2's <id name="x"/>
      if [ -d "$d/res" ]; then find "$d/res" -name '*.xml' -path '*values*' \
        -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +; fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
  done
}
unpack main "$t/classes"
unpack test "$t/test-classes"

res=()
for f in "$t/aar/main"/*.aar; do
  d="$t/aar/x/$(basename "$f" .aar)/res"
  if [ -d "$d" ]; then res+=(-S "$d"); fi
done
libs=androidx.appcompat:androidx.appcompat.resources:androidx.activity:androidx.fragment:androidx.core
libs=$libs:androidx.core.viewtree:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
libs=$libs:androidx.startup:com.google.android.gms.base:com.google.android.gms.common
gen="$t/generated-sources/r"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$t/aar/framework.jar" \
  -S src/main/res "${res[@]}" --extra-packages "$libs" -J "$gen" -F "$t/resources.ap_"
rm -f "$gen/com/evdelix/audiopro/R.java"

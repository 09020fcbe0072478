#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class paths and makes R and the binary resources with aapt.
# $1: Maven's target folder, $2: the framework-res.apk to link against.
set -euo pipefail
target=$1; framework=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar/x"
unpack() { # aar, folder for its classes
  local dir="$target/aar/x/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; (cd "$dir" && jar xf "$1"); fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && jar xf "$j"); done
  rm -rf "$2/META-INF"
}
for a in "$target"/aar/main/*.aar; do unpack "$(readlink -f "$a")" "$target/classes"; done
for a in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$a")" ] || unpack "$(readlink -f "$a")" "$target/test-classes"
done
x="$target/aar/x"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$x/com.android.support.support-compat-28.0.0/res" \
  -S "$x/com.android.support.coordinatorlayout-28.0.0/res" \
  --extra-packages android.support.compat:android.support.coordinatorlayout \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

#!/bin/bash
# Unpacks the AAR dependencies copied to target/aar, puts their classes into target/classes,
# and runs aapt to make R (app and library packages) and the resource package Robolectric loads.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
pkgs= res=
for a in aar/*.aar; do
  d=aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    sed -i -e "s#<attr name=\"android:lStar\"/>##g" -e "s#<id name=\"\([^\"]*\)\"/>#<item type=\"id\" name=\"\1\"/>#g" "$d"/res/values/values.xml 2>/dev/null || true
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${pkgs#:}:com.pelsavel.net" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_

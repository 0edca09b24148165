#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes in target/classes, then builds one resource
# apk (app res first, then Capacitor's, then each AAR's) and the libraries' R classes with aapt v1.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=()
rm -rf target/aar-res target/generated-sources/r
mkdir -p target/aar-res target/generated-sources/r target/classes
for aar in target/aar/*.aar; do
    dir=target/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31)
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J target/generated-sources/r -F target/res.apk
# androidx.core's classes still read the dropped attr's index: point it at its app-namespace twin
sed -i -E 's/(public static final int ColorStateListItem_)lStar( = [0-9]+;)/&\n\1android_lStar\2/' \
    target/generated-sources/r/androidx/core/R.java

#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to target/aar: its classes go to target/classes, its res to aapt,
# which makes R for the app (squadron.vpn.top) and for each library into target/r.
set -e
cd "$(dirname "$0")"
rm -rf target/aar-x target/r && mkdir -p target/aar-x target/r target/classes
res=() pkgs=()
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "target/aar-x/$name"
    [ -f "target/aar-x/$name/classes.jar" ] && unzip -q -o "target/aar-x/$name/classes.jar" -d target/classes
    [ -d "target/aar-x/$name/res" ] && res+=(-S "target/aar-x/$name/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/aar-x/$name/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_

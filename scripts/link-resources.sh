#!/bin/bash
# Resource step of the Maven build (generate-sources), run from pom.xml.
# Debian's aapt links src/main/res with the resources of the AARs (copied to target/aar-files by
# Maven, unpacked here into target/aars) against
# the framework resources given as $1; it writes the libraries' R classes to
# target/generated-sources/r and the resources file Robolectric reads to target/resources.ap_.
# The app's own R class is src/main/java/.../R.java (ids pinned by res/values/public.xml), so
# aapt's R for the app package is dropped. Each AAR's classes.jar is unpacked into the class
# output so that compile and test class paths hold it.
set -euo pipefail
cd "$(dirname "$0")/.."
framework="$1"
out=target
mkdir -p "$out/aars" "$out/generated-sources/r" "$out/classes" "$out/assets" "$out/test-classes/com/android/tools"
for file in "$out"/aar-files/*.aar; do
    dir="$out/aars/$(basename "$file" .aar)"
    [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done
res_args=()
packages=()
for aar in "$out"/aars/*; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
    if [ -d "$aar/res" ]; then
        # aapt 1 reads no <id name="x"/> tag
        { grep -rlE "<id name=" "$aar/res" || true; } | xargs -r sed -i -E \
            's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[^>]*>[^<]*</id>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
rm -f "$out/generated-sources/r/com/example/helloworldapp/R.java"
root="$(pwd)"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/$out/assets
android_resource_apk=$root/$out/resources.ap_
PROPS

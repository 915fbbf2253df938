#!/usr/bin/env bash
# Does the Android build steps Maven has no plugin for, at generate-sources:
# unpacks the AARs, makes R classes and the resource APK with Debian's aapt,
# packages the tests' APKs, builds the native library edcag-dtm and tells
# Robolectric where all of it is.
# Usage: prepare-android.sh <project dir> <java home>
set -euo pipefail
base=$1
java_home=$2
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" \
    "$target/generated-sources/r" "$target/native"

# Each AAR: its classes into the class output, its res folder and package for aapt.
res_args=()
packages=()
for scope in main test; do
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
        dir=$target/aar/$name
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
        for jar in "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt 1 takes no <id name="..."/> shorthand
            { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g'
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The apps the tests deploy: a real APK from each manifest under src/test/apk.
mkdir -p "$target/test-classes/apk"
for manifest in "$base"/src/test/apk/*/AndroidManifest.xml; do
    aapt package -f -M "$manifest" -I "$framework" \
        -F "$target/test-classes/apk/$(basename "$(dirname "$manifest")").apk"
done

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libedcag-dtm.so" "$base/src/main/cpp/edcag-dtm.c"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=sw.programme.endecloud
EOF

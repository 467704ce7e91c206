#!/usr/bin/env bash
# Android steps of the Maven build (run by exec-maven-plugin in generate-sources):
# jetifies album, unpacks every AAR's classes into target/classes (test-only AARs into
# target/test-classes), links all res/ with the project's own by Debian's aapt into
# target/resources.ap_, writes the R classes of the libraries and of the plug-in module,
# Robolectric's test_config.properties, and builds the libmci stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

# album still refers to the old support library: rewrite it to AndroidX
album=$(ls "$t"/aar/album-*.aar)
if [ ! -f "$t/album-jetified.aar" ] || [ "$album" -nt "$t/album-jetified.aar" ]; then
    java -cp "$t/jetifier/*" build/Jetify.java "$album" "$t/album-jetified.aar"
fi

unpack() { # aar, classes folder
    local dir="$t/aar-x/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
for aar in "$t"/aar/*.aar; do
    case $aar in */album-*) unpack "$t/album-jetified.aar" "$t/classes" ;; *) unpack "$aar" "$t/classes" ;; esac
done
for aar in "$t"/aar-test/*.aar; do unpack "$aar" "$t/test-classes"; done

# this aapt wants <item type="id"> where newer libraries write <id name="x"/>
res_args=(-S src/main/res)
packages=uni.dcloud.io.uniplugin_module
for dir in "$t"/aar-x/*/; do
    case $dir in */monitor-*|*/espresso-*) continue ;; esac
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$packages" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# the app's own R.java is committed with its fixed ids
rm -f "$t/generated-sources/r/com/brilaza/vpmall/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.brilaza.vpmall
PROPS

if [ -f stubs/libmci/build.sh ]; then
    bash stubs/libmci/build.sh "$t/native"
fi

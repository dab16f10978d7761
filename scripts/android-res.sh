#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aars,
# puts their classes where javac and the tests see them, makes R with Debian's aapt, and tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
for f in $T/aars/*.aar; do
    n=$(basename "$f" .aar)
    rm -rf "$T/aar/$n" && mkdir -p "$T/aar/$n" && unzip -qo "$f" -d "$T/aar/$n"
    # androidx.test comes with Robolectric: test classes only
    case "$n" in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    [ -f "$T/aar/$n/classes.jar" ] && unzip -qo "$T/aar/$n/classes.jar" -d "$out" -x 'META-INF/*'
    [ -d "$T/aar/$n/res" ] && [ "$out" = $T/classes ] && res+=(-S "$T/aar/$n/res")
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:com.cocosw.bottomsheet \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=io.github.pritavio.magnetsearch
EOF

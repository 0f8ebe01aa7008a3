#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to the class path
# (androidx.test ones, which Robolectric brings, to the test classes), their res folders to aapt, which makes R
# for every package that reads it and the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
res=""
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in
        androidx.test*) out=$T/test-classes ;;
        *) out=$T/classes; [ -d "$dir/res" ] && res="$res -S $dir/res" ;;
    esac
    mkdir -p "$out"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
done
packages=epic.mychart.android.library:com.brivitra.patientengagement.core:com.brivitra.patientengagement.todo
packages=$packages:com.brivitra.patientengagement.mychartnow:com.brivitra.patientengagement.shareeverywhere
packages=$packages:com.brivitra.templategenericandroid:android.support.v7.appcompat:android.support.v7.cardview
packages=$packages:android.support.coordinatorlayout:android.support.design:android.support.v7.gridlayout
packages=$packages:android.support.v7.preference:android.support.v7.recyclerview:android.support.compat
packages=$packages:android.support.mediacompat:android.support.transition:android.support.coreui
packages=$packages:android.support.coreutils:android.support.fragment:android.support.graphics.drawable
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ -S src/main/res $res --extra-packages $packages

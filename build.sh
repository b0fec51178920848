#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin) with every AAR the project depends on: installs Capacitor from
# npm, unpacks the AARs' classes into target/classes and links all resources into target/app.apk,
# which Robolectric reads, with the libraries' R classes in target/generated-sources/r.
set -euo pipefail
shopt -s nullglob
[ -d node_modules/@capacitor/android ] || npm install --omit=peer --no-package-lock --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/res
rm -rf $out target/generated-sources/r
mkdir -p $out target/classes target/generated-sources/r
res=() packages=com.getcapacitor.android
for aar in "$@"; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -qo "$jar" -d target/classes; done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir.zip"
        res+=(-R "$dir.zip")
        packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    fi
done
aapt2 compile --dir $cap/res -o $out/capacitor.zip
aapt2 compile --dir src/main/res -o $out/app.zip
# Every resource the project ships keeps the id that R.java gives it.
awk '/final class/ { type = $5 }
     /static int/ { name = $4; if (type == "style") gsub("_", ".", name)
                    printf "world.meshos.app:%s/%s = 0x%x\n", type, name, $6 }' \
    src/main/java/world/meshos/app/R.java > $out/ids.txt
aapt2 link -o target/app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml "${res[@]}" -R $out/capacitor.zip -R $out/app.zip \
    --auto-add-overlay -A src/main/assets -A $cap/assets --stable-ids $out/ids.txt \
    --java target/generated-sources/r --extra-packages "$packages"
# R.java is hand-written and compiled as it is.
rm target/generated-sources/r/world/meshos/app/R.java

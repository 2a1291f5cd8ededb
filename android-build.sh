#!/usr/bin/env bash
# 解包 AAR、用 aapt 生成资源包与 R、用 aidl 生成接口（Maven 的 generate-sources 阶段调用）
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/aidl $T/r-src

# AAR：classes.jar 解到 classes（测试用的解到 test-classes），资源改写成 aapt1 能读的形式
if [ ! -f $T/aar/.done ]; then
    for f in $T/aars/*.aar $T/aars/test/*.aar; do
        d=$T/aar/$(basename "$f" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" -d "$d"
        out=$T/classes
        case "$f" in */test/*) out=$T/test-classes ;; esac
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d $out 2>/dev/null
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/android:lStar/d' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
            find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    done
    touch $T/aar/.done
fi

# aapt：资源有改动才重新生成并编译 R
if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $T/resources.ap_ | head -1)" ]; then
    res=() pkgs=()
    for d in $T/aar/*/; do
        [ -d "$d/res" ] && res+=(-S "$d/res")
        if [ -s "$d/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
    rm -rf $T/r-src && mkdir -p $T/r-src
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
        --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $FW -J $T/r-src -F $T/resources.ap_
    find $T/r-src -name '*.java' > $T/r-src.txt
    javac -nowarn -encoding UTF-8 -d $T/classes @$T/r-src.txt
fi

# aidl：接口生成 Java（parcelable 由 Java 类实现）
for f in $(grep -L '^\s*parcelable' $(find src/main/aidl -name '*.aidl')); do
    aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
done

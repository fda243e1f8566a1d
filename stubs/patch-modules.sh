#!/bin/bash
# Build step of the VM stand-in (not part of the class library): HotSpot takes
# the VM's place, and the library's compiled classes go into the JDK modules
# that own their packages with --patch-module. This sorts CLASSES by module
# into OUT/patch/<module>, leaves out what stubs/hotspot-excluded.txt lists,
# and writes the JVM options that use them to OUT/jvm.options, read by
# surefire and by stubs/run alike. It also builds the stand-in for the VM's
# natives (stubs/native, a JVMTI agent) into OUT/libstandin.so, which those
# options load.
# Usage: patch-modules.sh CLASSES OUT
set -e
shopt -s nullglob
classes=$1
out=$2
here=$(cd "$(dirname "$0")" && pwd)
rm -rf "$out/patch"
mkdir -p "$out/patch"

module_of() {
    case "$1" in
        java/rmi/*|COM/velvivia/rmi/*) echo java.rmi ;;
        java/util/logging/*|COM/velvivia/util/logging/*) echo java.logging ;;
        java/util/prefs/*|COM/velvivia/util/prefs/*) echo java.prefs ;;
        javax/sql/*) echo java.sql ;;
        *) echo java.base ;;
    esac
}

excluded=$(sed -e 's/#.*//' -e 's/[[:space:]].*//' "$here/hotspot-excluded.txt" | grep -v '^$' || true)

cd "$classes"
find . -type f | sed 's|^\./||' | sort | while read -r f; do
    name=${f%.class}
    name=${name%%\$*}
    if [ -n "$excluded" ] && printf '%s\n' "$excluded" | grep -qxF "$name"; then
        continue
    fi
    m=$(module_of "$f")
    mkdir -p "$out/patch/$m/$(dirname "$f")"
    cp "$f" "$out/patch/$m/$f"
done

opts="$out/jvm.options"
: > "$opts"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libstandin.so" "$here"/native/*.c -lz
echo "-agentpath:$out/libstandin.so" >> "$opts"
# RegisterNatives on java.base classes is what the agent is for: no warning.
echo "-Xlog:jni+resolve=off" >> "$opts"
# The library's natives that HotSpot has compiler intrinsics for (Array.getLength)
# carry no @IntrinsicCandidate: no warning on every start.
echo "-XX:+UnlockDiagnosticVMOptions" >> "$opts"
echo "-XX:-CheckIntrinsics" >> "$opts"
# The VM's security settings: the library's provider first (stubs/java.security).
echo "-Djava.security.properties=$here/java.security" >> "$opts"
# The policy the VM adds under a security manager (stubs/java.policy).
echo "-Djava.security.policy=$here/java.policy" >> "$opts"
# The VM's URL takes its protocol handlers from the library (URL.getHandler asks
# PERCURLStreamHandlerFactory, which looks in java.protocol.handler.pkgs and then
# in COM.velvivia.www.protocols); HotSpot's URL is the JDK's, which looks in the
# same packages when the property names them.
echo "-Djava.protocol.handler.pkgs=COM.velvivia.www.protocols" >> "$opts"
for dir in "$out"/patch/*; do
    m=$(basename "$dir")
    echo "--patch-module $m=$dir" >> "$opts"
done
jdk_packages() {
    java --describe-module "$1" | awk '$1=="exports"||$1=="contains"||$1=="qualified" {print ($1=="qualified" ? $3 : $2)}'
}
for dir in "$out"/patch/*; do
    m=$(basename "$dir")
    known=$(jdk_packages "$m")
    (cd "$dir" && find . -name '*.class' | sed 's|^\./||; s|/[^/]*$||' | sort -u) | while read -r p; do
        pkg=${p//\//.}
        if ! printf '%s\n' "$known" | grep -qxF "$pkg"; then
            to=$(echo ALL-UNNAMED java.base java.rmi java.logging java.prefs java.sql | tr ' ' '\n' | grep -vxF "$m" | paste -sd,)
            echo "--add-exports $m/$pkg=$to" >> "$opts"
        fi
    done
done
echo "--add-reads java.base=java.rmi,java.logging,java.prefs,java.sql,ALL-UNNAMED" >> "$opts"

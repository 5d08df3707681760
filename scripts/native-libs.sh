#!/usr/bin/env bash
# Stand-in native libraries: the app loads its JNI libraries with System.loadLibrary, and their
# Android builds can't load on a desktop JVM. The build compiles an empty shared library of each
# name (for the machine it runs on, Arm or x86) into <build dir>/native, which the tests put on
# java.library.path, so that loading succeeds. The Java side of each library is a stand-in class
# in stubs/ or the project's own class with its native methods as written.
# Usage: native-libs.sh [build dir, default target]
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
OUT="$T/native"
mkdir -p "$OUT"
CC=$(command -v gcc || command -v cc || true)
if [ -z "$CC" ]; then
  echo "native-libs.sh: no C compiler (gcc); the stand-in native libraries are not built" >&2
  exit 0
fi
SRC="$OUT/empty.c"
echo "/* stand-in native library: holds nothing */" > "$SRC"
for name in hicore-jni rtinterphone-jni audiomessage-jni marsxlog stlport_shared securityutil \
            logencrypt BVCoderUtils BaiduSpeechEncoders amr_coder; do
  lib="$OUT/lib$name.so"
  [ -f "$lib" ] || "$CC" -shared -fPIC -o "$lib" "$SRC"
done

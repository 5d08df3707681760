#!/usr/bin/env python3
"""Finds the source files that compile today and writes the others into pom.xml's excludes.

Usage: excludes.py [--errors-only] [build dir, default target]
Run `mvn generate-sources` first (with -Dbuild.dir=DIR for another build dir): <build dir>/aar-classes
then holds the AAR classes, and R is made.
It compiles every source file with javac as the build does (no source path, so a file that is left
out is not pulled in), drops each file that has an error, and compiles the rest again until they
compile clean. Then it rewrites the block between EXCLUDES-BEGIN and EXCLUDES-END in pom.xml: a
line a folder whose files are all out, else a line a file. The errors of the first round go to
<build dir>/compile-errors.txt, the list a part works from; with --errors-only it stops there and
leaves pom.xml as it is.
"""
import os
import re
import subprocess
import sys
import tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SOURCE_ROOTS = ["src/main/java", "stubs"]
ERRORS_ONLY = "--errors-only" in sys.argv[1:]
BUILD = os.path.join(ROOT, ([a for a in sys.argv[1:] if not a.startswith("--")] or ["target"])[0])
# kept out whatever compiles: the committed R copies, and the lesser copy of a class that stands twice
ALWAYS_OUT = {"com/baidu/browser/sailor/R.java", "com/baidu/searchbox/aps/sdk/aar/R.java",
              "com/baidu/hi/media/R.java"}
# the casting plugin's copies of android.arch.lifecycle: the support library's lifecycle 1.1.1 classes stand for them
ALWAYS_OUT_FOLDERS = ("android/arch/",)


def class_path():
    out = os.path.join(BUILD, "compile-classpath.txt")
    subprocess.run(["mvn", "-q", "-B", "-o", "dependency:build-classpath", "-DincludeScope=compile",
                    "-Dmdep.outputFile=" + out], cwd=ROOT, check=True, stdout=subprocess.DEVNULL)
    with open(out) as f:
        return os.pathsep.join([os.path.join(BUILD, "aar-classes"), os.path.join(BUILD, "r-classes"), f.read().strip()])


def sources():
    found = {}
    for root in SOURCE_ROOTS:
        base = os.path.join(ROOT, root)
        for d, _, files in os.walk(base):
            for name in files:
                if name.endswith(".java"):
                    rel = os.path.relpath(os.path.join(d, name), base).replace(os.sep, "/")
                    if rel not in ALWAYS_OUT and not rel.startswith(ALWAYS_OUT_FOLDERS):
                        found.setdefault(rel, []).append(os.path.join(d, name))
    return found


def compile_errors(files, cp):
    with tempfile.TemporaryDirectory() as tmp:
        listing = os.path.join(tmp, "files.txt")
        with open(listing, "w") as f:
            f.write("\n".join(files))
        empty = os.path.join(tmp, "empty")
        os.mkdir(empty)
        r = subprocess.run(["javac", "-J-Xmx4g", "-J-Xss8m", "-encoding", "UTF-8", "-proc:none", "-nowarn",
                            "-Xmaxerrs", "1000000", "-XDshould-stop.ifError=FLOW", "-d", os.path.join(tmp, "out"),
                            "-cp", cp, "-sourcepath", empty, "@" + listing],
                           capture_output=True, text=True)
        return r.stderr


def main():
    cp = class_path()
    by_rel = sources()
    # a relative path that stands in two roots can only be kept out as a pair
    path_to_rel = {p: rel for rel, paths in by_rel.items() for p in paths}
    keep = set(by_rel)
    first = True
    while True:
        # a file deleted while this runs (another developer's rename) is dropped
        keep = {rel for rel in keep if all(os.path.exists(p) for p in by_rel[rel])}
        files = [p for rel in sorted(keep) for p in by_rel[rel]]
        errors = compile_errors(files, cp)
        if first:
            with open(os.path.join(BUILD, "compile-errors.txt"), "w") as f:
                f.write(errors)
            first = False
            if ERRORS_ONLY:
                return
        bad = set()
        for m in re.finditer(r"^(/[^\n:]+\.java):\d+: error:", errors, re.M):
            p = m.group(1)
            if p in path_to_rel:
                bad.add(path_to_rel[p])
        print(f"{len(keep)} files, {len(bad)} with errors", file=sys.stderr)
        if not bad:
            if "file not found" in errors:
                continue
            if "error" in errors:
                sys.exit("javac failed:\n" + errors[:5000])
            break
        keep -= bad
    out = set(by_rel) - keep
    # fold into folders whose files are all out
    lines = []
    folders = {}
    for rel in by_rel:
        parts = rel.split("/")
        for i in range(1, len(parts)):
            folders.setdefault("/".join(parts[:i]), []).append(rel)
    done = set()
    for folder in sorted(folders, key=lambda f: (f.count("/"), f)):
        if any(folder == d or folder.startswith(d + "/") for d in done):
            continue
        members = folders[folder]
        if folder.count("/") >= 2 and all(m in out for m in members):
            done.add(folder)
            lines.append(folder + "/**")
    for rel in sorted(out):
        if not any(rel.startswith(d + "/") for d in done):
            lines.append(rel)
    lines.sort()
    pom_path = os.path.join(ROOT, "pom.xml")
    with open(pom_path) as f:
        pom = f.read()
    block = "".join(f"                        <exclude>{line}</exclude>\n" for line in lines)
    pom = re.sub(r"(<!-- EXCLUDES-BEGIN[^\n]*\n)(.*?)(\s*<!-- EXCLUDES-END)",
                 lambda m: m.group(1) + block.rstrip("\n") + m.group(3), pom, flags=re.S)
    with open(pom_path, "w") as f:
        f.write(pom)
    print(f"in the build: {len(keep)} files; out: {len(out)} files in {len(lines)} lines", file=sys.stderr)


if __name__ == "__main__":
    main()

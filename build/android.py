#!/usr/bin/env python3
"""Android steps of the Maven build, which has no Android plugin here.

  android.py prepare BUILD_DIR
      - unzips each AAR's classes.jar (and libs/*.jar) into BUILD_DIR/classes
        (test-scope AARs into BUILD_DIR/test-classes);
      - copies each AAR's res, rewritten where Debian's aapt 1 can't read it;
      - runs aapt over src/main/res and the library res: R.java for
        org.dalvero.zipperplus, R.txt and resources.ap_;
      - writes the library R classes (androidx.appcompat.R, ...) with the final ids;
      - writes com/android/tools/test_config.properties for Robolectric;
      - links src/main/java less build/excluded.txt into BUILD_DIR/src-build.

  android.py r OUT_DIR
      aapt only: writes R.java and the library R classes under OUT_DIR
      (used by build/compile-all).
"""
import fcntl, hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PACKAGE = "org.dalvero.zipperplus"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src/main/res")
APP_ASSETS = os.path.join(ROOT, "src/main/assets")
SRC = os.path.join(ROOT, "src/main/java")
EXCLUDED = os.path.join(ROOT, "build/excluded.txt")
MAX_API = 29  # framework-res.apk of Debian's aapt


def stamp_of(paths):
    h = hashlib.sha1()
    for base in paths:
        if os.path.isfile(base):
            st = os.stat(base)
            h.update(f"{base}:{st.st_size}:{st.st_mtime_ns}".encode())
            continue
        for d, dirs, files in os.walk(base):
            dirs.sort()
            for f in sorted(files):
                p = os.path.join(d, f)
                st = os.stat(p)
                h.update(f"{p}:{st.st_size}:{st.st_mtime_ns}".encode())
    return h.hexdigest()


# ---------------------------------------------------------------- AARs

def unpack_aars(aar_dir, classes_dir, res_root):
    """Unzips the classes of each AAR; returns [(package, res_dir, r_txt)]."""
    if not os.path.isdir(aar_dir):
        return []
    os.makedirs(res_root, exist_ok=True)
    with open(os.path.join(res_root, ".lock"), "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        return unpack_aars_locked(aar_dir, classes_dir, res_root)


def unpack_aars_locked(aar_dir, classes_dir, res_root):
    libs = []
    os.makedirs(classes_dir, exist_ok=True)
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        aar = os.path.join(aar_dir, name)
        out = os.path.join(res_root, name[:-4])
        mark = os.path.join(out, ".stamp")
        sig = f"{os.path.getsize(aar)}:{classes_dir}"
        fresh = not (os.path.exists(mark) and open(mark).read() == sig)
        if fresh:
            shutil.rmtree(out, ignore_errors=True)
            os.makedirs(out)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if fresh:
                for n in names:
                    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                        with z.open(n) as jf, open(os.path.join(out, "tmp.jar"), "wb") as o:
                            shutil.copyfileobj(jf, o)
                        with zipfile.ZipFile(os.path.join(out, "tmp.jar")) as j:
                            for e in j.namelist():
                                if e.endswith(".class") and not e.startswith("META-INF/"):
                                    j.extract(e, classes_dir)
                        os.remove(os.path.join(out, "tmp.jar"))
                    elif n.startswith("res/") or n in ("AndroidManifest.xml", "R.txt"):
                        z.extract(n, out)
                fix_res(os.path.join(out, "res"))
                open(mark, "w").write(sig)
        pkg = None
        man = os.path.join(out, "AndroidManifest.xml")
        if os.path.exists(man):
            m = re.search(r'package="([^"]+)"', open(man, encoding="utf-8").read())
            pkg = m.group(1) if m else None
        res = os.path.join(out, "res")
        rtxt = os.path.join(out, "R.txt")
        libs.append((pkg, res if os.path.isdir(res) and os.listdir(res) else None,
                     rtxt if os.path.exists(rtxt) else None))
    return libs


def qualifier_api(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def fix_res(res):
    """Rewrites a library's res so that aapt 1 (API 29) reads it."""
    if not os.path.isdir(res):
        return
    for folder in list(os.listdir(res)):
        if qualifier_api(folder) > MAX_API:
            shutil.rmtree(os.path.join(res, folder))
    # collect macros (material) first
    macros = {}
    for folder in os.listdir(res):
        if not folder.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res, folder)):
            p = os.path.join(res, folder, f)
            for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(p, encoding="utf-8").read(), re.S):
                macros[m.group(1)] = m.group(2).strip()
    inline_n = 0
    for folder in os.listdir(res):
        d = os.path.join(res, folder)
        for f in os.listdir(d):
            p = os.path.join(d, f)
            if not f.endswith(".xml"):
                continue
            t = open(p, encoding="utf-8").read()
            o = t
            t = re.sub(r'<macro name="[^"]+">.*?</macro>', "", t, flags=re.S)
            for k, v in macros.items():
                t = t.replace(f"@macro/{k}", v)
            if folder.startswith("values"):
                t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
                t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', t)
                t = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", t)
                t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", t)
                t = re.sub(r'<item name="android:lStar">[^<]*</item>', "", t)
                t = re.sub(r'<attr name="android:lStar"\s*/>', "", t)
                t = re.sub(r'<attr name="lStar"[^>]*/>', "", t)
                t = dedupe_styleables(t)
            else:
                t = t.replace("@id/", "@+id/")
                t = re.sub(r'\s+android:lStar="[^"]*"', "", t)
                t = re.sub(r'\s+app:lStar="[^"]*"', "", t)
                if "<aapt:attr" in t:
                    t, inline_n = extract_inline(t, res, folder, f[:-4], inline_n)
            if t != o:
                open(p, "w", encoding="utf-8").write(t)


def dedupe_styleables(t):
    def one(m):
        seen, out = set(), []
        for line in m.group(2).split("\n"):
            a = re.search(r'<attr name="([^"]+)"', line)
            if a and "/>" in line:
                if a.group(1) in seen:
                    continue
                seen.add(a.group(1))
            out.append(line)
        return m.group(1) + "\n".join(out) + m.group(3)
    return re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', one, t, flags=re.S)


def extract_inline(t, res, folder, base, n):
    pat = re.compile(r'<aapt:attr name="([^"]+)">\s*(<(\w[\w.:-]*).*?</\3>)\s*</aapt:attr>', re.S)
    while True:
        m = pat.search(t)
        if not m:
            return t, n
        n += 1
        name = f"{base}_inline_{n}"
        body = m.group(2)
        if "xmlns:android" not in body.split(">", 1)[0]:
            body = re.sub(r"^<(\w[\w.:-]*)", r'<\1 xmlns:android="http://schemas.android.com/apk/res/android"', body, 1)
        with open(os.path.join(res, folder, name + ".xml"), "w", encoding="utf-8") as o:
            o.write('<?xml version="1.0" encoding="utf-8"?>\n' + body + "\n")
        # attach as attribute on the enclosing element
        start = t.rfind("<", 0, m.start())
        while t[start + 1] in "/!?" or t.startswith("<aapt", start):
            start = t.rfind("<", 0, start)
        close = t.find(">", start)
        attr = f' {m.group(1)}="@{folder.split("-")[0]}/{name}"'
        seg = t[:close]
        selfclose = False
        t = seg + attr + t[close:m.start()] + t[m.end():]
        del selfclose


# ---------------------------------------------------------------- aapt

def run_aapt(libs, gen_dir, out_dir):
    os.makedirs(gen_dir, exist_ok=True)
    os.makedirs(out_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK, "-J", gen_dir,
           "--output-text-symbols", out_dir, "-F", os.path.join(out_dir, "resources.ap_")]
    if os.path.isdir(APP_RES):
        cmd += ["-S", APP_RES]
    for _, res, _ in libs:
        if res:
            cmd += ["-S", res]
    if os.path.isdir(APP_ASSETS):
        cmd += ["-A", APP_ASSETS]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("aapt failed")
    write_library_r(libs, os.path.join(out_dir, "R.txt"), gen_dir)


def read_rtxt(path):
    vals = {}
    for line in open(path, encoding="utf-8"):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4:
            vals[(parts[1], parts[2])] = (parts[0], parts[3])
    return vals


def write_library_r(libs, app_rtxt, gen_dir):
    final = read_rtxt(app_rtxt)
    by_pkg = {}
    for pkg, _, rtxt in libs:
        if not pkg or not rtxt or pkg == PACKAGE:
            continue
        by_pkg.setdefault(pkg, set()).update(read_rtxt(rtxt).keys())
    for pkg, keys in by_pkg.items():
        kinds = {}
        for kind, name in sorted(keys):
            # android:lStar (API 31) is not in the API 29 framework: its index is app:lStar's, set by no XML here
            src = (kind, name.replace("_android_lStar", "_lStar"))
            if (kind, name) in final or src in final:
                kinds.setdefault(kind, []).append((name, final.get((kind, name), final.get(src))))
        lines = [f"package {pkg};", "", "public final class R {"]
        for kind in sorted(kinds):
            lines.append(f"  public static final class {kind} {{")
            for name, (typ, val) in kinds[kind]:
                if typ == "int[]":
                    lines.append(f"    public static final int[] {name} = {val};")
                else:
                    lines.append(f"    public static final int {name} = {val};")
            lines.append("  }")
        lines.append("}")
        d = os.path.join(gen_dir, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, "R.java"), "w").write("\n".join(lines) + "\n")


# ---------------------------------------------------------------- sources

def excluded():
    if not os.path.exists(EXCLUDED):
        return set()
    return {l.split("#", 1)[0].strip() for l in open(EXCLUDED) if l.strip() and not l.startswith("#")}


def link_sources(dest):
    skip = excluded()
    shutil.rmtree(dest, ignore_errors=True)
    for d, _, files in os.walk(SRC):
        for f in files:
            p = os.path.join(d, f)
            rel = os.path.relpath(p, SRC)
            if rel in skip or not f.endswith((".java", ".kt")):
                continue
            t = os.path.join(dest, rel)
            os.makedirs(os.path.dirname(t), exist_ok=True)
            os.symlink(p, t)


def prepare(build):
    build = os.path.abspath(build)
    libs = unpack_aars(os.path.join(build, "aars"), os.path.join(build, "classes"),
                       os.path.join(build, "aar-unpacked"))
    unpack_aars(os.path.join(build, "test-aars"), os.path.join(build, "test-classes"),
                os.path.join(build, "aar-unpacked-test"))
    gen = os.path.join(build, "generated-sources/r")
    out = os.path.join(build, "android")
    stamp = os.path.join(out, ".stamp")
    sig = stamp_of([MANIFEST, APP_RES, APP_ASSETS, os.path.abspath(__file__)] + [r for _, r, _ in libs if r])
    if not (os.path.exists(stamp) and open(stamp).read() == sig and os.path.isdir(gen)):
        shutil.rmtree(gen, ignore_errors=True)
        run_aapt(libs, gen, out)
        open(stamp, "w").write(sig)
    props = os.path.join(build, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(props), exist_ok=True)
    assets = APP_ASSETS if os.path.isdir(APP_ASSETS) else os.path.join(out, "no-assets")
    os.makedirs(assets, exist_ok=True)
    with open(props, "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n")
        f.write(f"android_merged_assets={assets}\n")
        f.write(f"android_resource_apk={os.path.join(out, 'resources.ap_')}\n")
        f.write(f"android_custom_package={PACKAGE}\n")
    link_sources(os.path.join(build, "src-build"))


def r_only(out_dir, build):
    libs = unpack_aars(os.path.join(build, "aars"), os.path.join(build, "classes"),
                       os.path.join(build, "aar-unpacked"))
    run_aapt(libs, os.path.join(out_dir, "r"), os.path.join(out_dir, "android"))


if __name__ == "__main__":
    if sys.argv[1] == "prepare":
        prepare(sys.argv[2])
    elif sys.argv[1] == "r":
        r_only(sys.argv[2], sys.argv[3] if len(sys.argv) > 3 else os.path.join(ROOT, "target"))
    else:
        sys.exit(__doc__)

#!/usr/bin/env python3
"""Builds src/main/res into target/res/resources.apk with Debian's aapt, giving every resource
the id that the committed R.java holds for it (pass 1 lists what res/ defines, a public.xml in a
copy of res/ pins the ids, pass 2 builds the apk and checks them)."""
import os, re, shutil, subprocess, sys

target = sys.argv[1]
root = os.path.dirname(os.path.abspath(__file__))
main = os.path.join(root, 'src', 'main')
framework = '/usr/share/android-framework-res/framework-res.apk'
out = os.path.join(target, 'res')
os.makedirs(out, exist_ok=True)

r_ids = {}
kind = None
for line in open(os.path.join(main, 'java', 'com', 'belromex', 'newss', 'R.java'), encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
    if m and kind != 'styleable':
        r_ids[(kind, m.group(1))] = m.group(2)

def package(res, apk):
    subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(main, 'AndroidManifest.xml'),
                    '-S', res, '-I', framework, '-F', apk], check=True)

def defined(apk):
    dump = subprocess.run(['aapt', 'dump', 'resources', apk], check=True,
                          capture_output=True, text=True).stdout
    return {(m.group(2), m.group(3)): m.group(1) for m in
            re.finditer(r'spec resource (0x[0-9a-f]+) [\w.]+:(\w+)/([\w.]+):', dump)}

first = os.path.join(out, 'pass1.apk')
package(os.path.join(main, 'res'), first)
names = defined(first)

res = os.path.join(out, 'res')
shutil.rmtree(res, ignore_errors=True)
shutil.copytree(os.path.join(main, 'res'), res)
with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (t, n) in sorted(names):
        if t == 'id':
            f.write('    <item type="id" name="%s"/>\n' % n)
        rid = r_ids.get((t, n.replace('.', '_')))
        if rid:
            f.write('    <public type="%s" name="%s" id="%s"/>\n' % (t, n, rid))
    f.write('</resources>\n')

apk = os.path.join(out, 'resources.apk')
package(res, apk)
built = defined(apk)
wrong = [(t, n) for (t, n), rid in built.items()
         if r_ids.get((t, n.replace('.', '_')), rid) != rid]
if wrong:
    sys.exit('ids differ from R.java: %s' % wrong)
left = len(set(r_ids) - {(t, n.replace('.', '_')) for (t, n) in built})
print('resources.apk: %d resources with R.java ids, %d R.java names not in res/' % (len(built), left))

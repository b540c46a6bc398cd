#!/usr/bin/env python3
"""Writes res/values/ids.xml and res/values/public.xml so that aapt gives each resource that
res/ defines the id that the committed R.java holds. Run by the build before aapt."""
import os, re, sys

root = sys.argv[1] if len(sys.argv) > 1 else '.'
res = os.path.join(root, 'src/main/res')
r_java = open(os.path.join(root, 'src/main/java/com/fenritec/bwt/R.java')).read()

ids = {}
for block in re.finditer(r'class (\w+) \{(.*?)\}', r_java, re.S):
    ids[block.group(1)] = re.findall(r'int (\w+) = (0x[0-9a-f]+);', block.group(2))

defined = {'id': {name for name, _ in ids.get('id', [])}}
for folder in os.listdir(res):
    kind = folder.split('-')[0]
    for name in os.listdir(os.path.join(res, folder)):
        if kind == 'values':
            text = open(os.path.join(res, folder, name), encoding='utf-8').read()
            for tag, value in re.findall(r'<(string|style|color|array|string-array|dimen)\s+name="([\w.]+)"', text):
                defined.setdefault({'string-array': 'array'}.get(tag, tag), set()).add(value.replace('.', '_'))
        else:
            defined.setdefault(kind, set()).add(name.split('.')[0])

def write(name, lines):
    text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + ''.join(lines) + '</resources>\n'
    path = os.path.join(res, 'values', name)
    if not os.path.exists(path) or open(path, encoding='utf-8').read() != text:
        open(path, 'w', encoding='utf-8').write(text)

write('ids.xml', ['    <item type="id" name="%s"/>\n' % name for name, _ in ids.get('id', [])])
write('public.xml', ['    <public type="%s" name="%s" id="%s"/>\n' % (kind, name, value)
                     for kind, entries in ids.items() for name, value in entries
                     if name in defined.get(kind, ())])

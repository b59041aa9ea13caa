#!/usr/bin/env python3
"""Makes the office documents examples/office.json previews: sample.docx, sample.pptx, sample.xlsx,
and broken.docx (a zip without its main part), in the folder given (default /tmp/office)."""
import os
import sys
import zipfile

out = sys.argv[1] if len(sys.argv) > 1 else "/tmp/office"
os.makedirs(out, exist_ok=True)
W = 'xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"'
A = 'xmlns:a="http://schemas.openxmlformats.org/drawingml/2006/main" xmlns:p="http://schemas.openxmlformats.org/presentationml/2006/main"'
S = 'xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main"'
R = 'xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships"'


def make(name, parts):
    with zipfile.ZipFile(os.path.join(out, name), "w") as z:
        for path, text in parts.items():
            z.writestr(path, text)


make("sample.docx", {"word/document.xml": f'<?xml version="1.0"?><w:document {W}><w:body>'
     '<w:p><w:r><w:t>Quarterly report</w:t></w:r></w:p>'
     '<w:p><w:r><w:t xml:space="preserve">Sales grew </w:t></w:r><w:r><w:t>12%</w:t></w:r></w:p></w:body></w:document>'})
make("sample.pptx", {
    f"ppt/slides/slide{i}.xml": f'<?xml version="1.0"?><p:sld {A}><p:cSld><p:spTree><p:sp><p:txBody>'
    f'<a:p><a:r><a:t>{title}</a:t></a:r></a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>'
    for i, title in ((1, "Welcome"), (2, "Roadmap"))})
make("sample.xlsx", {
    "xl/workbook.xml": f'<?xml version="1.0"?><workbook {S} {R}><sheets><sheet name="Budget" sheetId="1" r:id="rId1"/></sheets></workbook>',
    "xl/_rels/workbook.xml.rels": '<?xml version="1.0"?><Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">'
    '<Relationship Id="rId1" Target="worksheets/sheet1.xml"/></Relationships>',
    "xl/sharedStrings.xml": f'<?xml version="1.0"?><sst {S}><si><t>Item</t></si><si><t>Cost</t></si><si><t>Rent</t></si></sst>',
    "xl/worksheets/sheet1.xml": f'<?xml version="1.0"?><worksheet {S}><sheetData>'
    '<row r="1"><c r="A1" t="s"><v>0</v></c><c r="B1" t="s"><v>1</v></c></row>'
    '<row r="2"><c r="A2" t="s"><v>2</v></c><c r="B2"><v>900</v></c></row></sheetData></worksheet>'})
make("broken.docx", {"docProps/app.xml": "<Properties/>"})
print(out)

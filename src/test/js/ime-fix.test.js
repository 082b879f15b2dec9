const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');

test('ime-fix.js, evaluated twice, turns a compositionend into one input event', () => {
  const script = fs.readFileSync(`${__dirname}/../../main/assets/ime-fix.js`, 'utf8');
  const window = {};
  const document = new EventTarget();
  new Function('window', 'document', script)(window, document);
  new Function('window', 'document', script)(window, document);
  let inputs = 0;
  document.addEventListener('input', () => inputs++);
  document.dispatchEvent(new Event('compositionend'));
  assert.strictEqual(inputs, 1);
  assert.strictEqual(window.__NS_IME_FIX__, true);
});

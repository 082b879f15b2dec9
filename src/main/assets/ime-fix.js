// Input-method fix, evaluated into the loaded page on each page load, resume and retry.
// After a composition ends, an input event tells the page of the text that the input method
// committed, for pages that ignore the input events fired while composing.
(function () {
  if (window.__NS_IME_FIX__ === true) {
    return;
  }
  document.addEventListener('compositionend', function (event) {
    event.target.dispatchEvent(new Event('input', { bubbles: true }));
  }, true);
  window.__NS_IME_FIX__ = true;
})();

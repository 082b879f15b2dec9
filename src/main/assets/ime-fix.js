// Input-method fix: after a composition ends, an input event tells the page of the committed text.
(function () {
  if (window.__NS_IME_FIX__ === true) {
    return;
  }
  document.addEventListener('compositionend', function (event) {
    event.target.dispatchEvent(new Event('input', { bubbles: true }));
  }, true);
  window.__NS_IME_FIX__ = true;
})();

// Dark look of the app's own screens for the site (DalretorThemeInjector). Injected at page start
// and again when the page is visible: one style element, added once.
(function () {
  var id = 'dalretor-theme';
  if (document.getElementById(id)) return;
  var style = document.createElement('style');
  style.id = id;
  style.textContent = 'html, body { background: #000000 !important; color: #F5F5F5 !important; }';
  (document.head || document.documentElement).appendChild(style);
})();

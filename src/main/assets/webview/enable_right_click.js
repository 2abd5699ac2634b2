(function() {
  var events = ['contextmenu', 'selectstart', 'copy', 'mousedown'];
  for (var i = 0; i < events.length; i++) {
    document['on' + events[i]] = null;
    if (document.body) document.body['on' + events[i]] = null;
  }
  var style = document.createElement('style');
  style.innerHTML = '* { -webkit-user-select: text !important; user-select: text !important; }';
  (document.head || document.documentElement).appendChild(style);
})();

// The receivers the app calls with each command's result, and the sender of the page's commands.
var $ma = {
  device: {
    invokeCallback: function (id, data) { show(id, 'ok', data); },
    invokeErrorCallback: function (id, message) { show(id, 'error', message); }
  }
};
var seq = 0;

function send(name, args) {
  var id = name + '-' + (++seq);
  _appManager.execCommand(id, name, JSON.stringify(args || {}));
  return id;
}

function show(id, kind, data) {
  var line = document.createElement('div');
  line.className = kind;
  line.textContent = id + ' ' + kind + ': ' + (typeof data === 'string' ? data : JSON.stringify(data));
  document.getElementById('log').appendChild(line);
}

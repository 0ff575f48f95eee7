(function () {
	if (window.XMLHttpRequest && window.XMLHttpRequest.requestsList) {
		return;
	}

	/* XMLHttpRequest carried out by the host, so a page reaches any server. The host answers through */
	/* XMLHttpRequest.requestsList[id]: status, statusText, _responseHeaders and responseText. */
	function HostXMLHttpRequest() {
		this.readyState = 0;
		this.status = 0;
		this.statusText = '';
		this.responseType = '';
		this.responseText = '';
		this._responseHeaders = {};
		this._listeners = {};
	}

	HostXMLHttpRequest.UNSENT = 0;
	HostXMLHttpRequest.OPENED = 1;
	HostXMLHttpRequest.HEADERS_RECEIVED = 2;
	HostXMLHttpRequest.LOADING = 3;
	HostXMLHttpRequest.DONE = 4;
	HostXMLHttpRequest.requestsList = {};
	HostXMLHttpRequest.nextID = 1;

	HostXMLHttpRequest.prototype = {
		open: function (method, url) {
			this._id = HostXMLHttpRequest.nextID++;
			HostXMLHttpRequest.requestsList[this._id] = this;
			this.readyState = HostXMLHttpRequest.OPENED;
			WebLinkHostHttpRequest.openRequest(String(this._id), String(method).toUpperCase(), new URL(url, location.href).href);
		},
		setRequestHeader: function (header, value) {
			WebLinkHostHttpRequest.setRequestHeader(String(this._id), header, String(value));
		},
		send: function (data) {
			WebLinkHostHttpRequest.sendRequest(String(this._id), data == null ? '' : String(data));
		},
		abort: function () {
			WebLinkHostHttpRequest.abortRequest(String(this._id), '');
			delete HostXMLHttpRequest.requestsList[this._id];
			this.readyState = HostXMLHttpRequest.UNSENT;
			this._dispatch('abort');
		},
		getResponseHeader: function (name) {
			for (var key in this._responseHeaders) {
				if (key.toLowerCase() === String(name).toLowerCase()) {
					return this._responseHeaders[key];
				}
			}
			return null;
		},
		getAllResponseHeaders: function () {
			var headers = this._responseHeaders;
			return Object.keys(headers).map(function (key) { return key + ': ' + headers[key] + '\r\n'; }).join('');
		},
		get response() {
			return this.responseText;
		},
		addEventListener: function (type, listener) {
			(this._listeners[type] = this._listeners[type] || []).push(listener);
		},
		removeEventListener: function (type, listener) {
			var list = this._listeners[type] || [];
			var index = list.indexOf(listener);
			if (index >= 0) {
				list.splice(index, 1);
			}
		},
		_dispatch: function (type) {
			var self = this;
			(this._listeners[type] || []).slice().forEach(function (listener) {
				listener.call(self, { type: type, target: self });
			});
		},
		/* The host calls these three; a page may set its own in their place. */
		onreadystatechange: function () {
			this._dispatch('readystatechange');
		},
		onload: function () {
			this._dispatch('load');
		},
		onerror: function () {
			this._dispatch('error');
		}
	};

	window.XMLHttpRequest = HostXMLHttpRequest;
})();

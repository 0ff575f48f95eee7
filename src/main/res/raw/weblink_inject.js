(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* Functions the host calls back by id: callFunction(id, eventData, [params]) calls fn(params..., eventData). */
	/* An id that was not registered is looked up as a global name (e.g. "myApp.onResult"). */
	WebLink.callbackManager = WebLink.callbackManager || {
		nextID: 1,
		functions: {},
		register: function (fn, keep) {
			if (typeof fn !== 'function') {
				return fn ? String(fn) : '';
			}
			var id = 'wlcb' + this.nextID++;
			this.functions[id] = { fn: fn, keep: !!keep };
			return id;
		},
		remove: function (id) {
			delete this.functions[id];
		},
		find: function (id) {
			var entry = this.functions[id];
			if (entry) {
				if (!entry.keep) {
					delete this.functions[id];
				}
				return entry.fn;
			}
			return String(id).split('.').reduce(function (obj, key) { return obj ? obj[key] : undefined; }, window);
		},
		/* An expression that names the function, for host calls of the form "<callback>(result)" */
		expression: function (fn) {
			var id = this.register(fn);
			return this.functions[id] ? "WebLink.callbackManager.find('" + id + "')" : id;
		},
		callFunction: function (id, eventData, params) {
			var fn = this.find(id);
			if (typeof fn === 'function') {
				return fn.apply(null, (params || []).concat([eventData]));
			}
		}
	};

	function editable(element) {
		if (!element) {
			return false;
		}
		var tag = element.tagName ? element.tagName.toLowerCase() : '';
		var type = (element.type || 'text').toLowerCase();
		return tag === 'textarea' || element.isContentEditable ||
			(tag === 'input' && ['text', 'search', 'email', 'url', 'tel', 'password', 'number'].indexOf(type) >= 0);
	}

	/* Text typed on the head unit's keyboard goes into the focused field. */
	WebLink.setKeyboardText = function (text) {
		var element = document.activeElement;
		if (!editable(element)) {
			return;
		}
		if (element.isContentEditable) {
			element.textContent = text;
		} else {
			element.value = text;
		}
		element.dispatchEvent(new Event('input', { bubbles: true }));
	};

	/* Touch events the host passes on as script events: (type, clientX, clientY, pageX, pageY, screenX, screenY) */
	WebLink.onEvent = function (type, clientX, clientY, pageX, pageY, screenX, screenY) {
		var target = document.elementFromPoint(clientX, clientY) || document.body;
		var touch = { identifier: 0, target: target, clientX: clientX, clientY: clientY,
			pageX: pageX, pageY: pageY, screenX: screenX, screenY: screenY };
		var event = document.createEvent('Event');
		event.initEvent(type, true, true);
		event.touches = type === 'touchend' ? [] : [touch];
		event.targetTouches = event.touches;
		event.changedTouches = [touch];
		target.dispatchEvent(event);
	};

	/* After a tap, a text field under the point gets the focus and the keyboard. */
	WebLink.checkForKeyboardInput = function (x, y) {
		var element = document.elementFromPoint(x, y);
		if (!editable(element)) {
			return;
		}
		element.focus();
		if (window.WebLinkHost) {
			var value = element.isContentEditable ? element.textContent : element.value;
			WebLinkHost.showKeyboard('', element.getBoundingClientRect().top, value || '');
		}
	};

	/* Head-unit keys (18 left, 19 up, 20 right, 21 down, 13 enter, 4 select) as DOM key events */
	var KEY_CODES = { 18: 37, 19: 38, 20: 39, 21: 40, 13: 13, 4: 13 };
	WebLink.keyboardEvent = function (type, key) {
		var code = KEY_CODES[key] || key;
		var event = document.createEvent('Event');
		event.initEvent(type, true, true);
		event.keyCode = event.which = code;
		event.key = { 37: 'ArrowLeft', 38: 'ArrowUp', 39: 'ArrowRight', 40: 'ArrowDown', 13: 'Enter' }[code];
		(document.activeElement || document.body || document).dispatchEvent(event);
	};

	WebLink.getVersion = function () {
		return WebLinkHost.getWebLinkVersion();
	};
	WebLink.getSettings = function () {
		return JSON.parse(WebLinkHost.getWLHostAppSettings());
	};
	WebLink.setOnChangeSettingEventName = function (name) {
		WebLinkHost.setJavaScriptOnChangeSettingEventName(name);
	};
	WebLink.showKeyboard = function (top, value) {
		WebLinkHost.showKeyboard('', top || 0, value || '');
	};
	WebLink.hideKeyboard = function () {
		WebLinkHost.hideKeyboard();
	};
	WebLink.bringWindowToFocus = function () {
		WebLinkHost.bringWindowToFocus();
	};
	WebLink.startHomePage = function () {
		WebLinkHost.startHomePage();
	};
	WebLink.reloadApps = function () {
		WebLinkHost.reloadApps();
	};
	/* fn(apps): the apps of the catalogue */
	WebLink.getWLApplications = function (fn) {
		WebLinkHost.getWLApplications(WebLink.callbackManager.expression(fn));
	};
	/* fn(event) runs when a phrase of the grammar file (relative to the page) is recognized */
	WebLink.registerForVoiceCommands = function (grammarFile, fn) {
		WebLinkHost.registerForVoiceCommands(grammarFile, WebLink.callbackManager.register(fn, true));
	};
	WebLink.unregisterForVoiceCommands = function () {
		WebLinkHost.unregisterForVoiceCommands();
	};
})();

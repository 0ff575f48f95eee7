(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* Notification shown on the phone by the host; tapping it brings the app to the front and calls onclick. */
	function HostNotification(title, options) {
		options = options || {};
		this.title = String(title);
		this.body = options.body ? String(options.body) : '';
		this.onclick = null;
		this._id = WebLink.notifications.nextID++;
		WebLink.notifications.list[this._id] = this;
		WebLinkHostNotifications.showNotification(this._id, this.title, this.body);
	}

	HostNotification.permission = 'granted';
	HostNotification.requestPermission = function (fn) {
		if (typeof fn === 'function') {
			fn('granted');
		}
		return window.Promise ? Promise.resolve('granted') : undefined;
	};

	HostNotification.prototype.close = function () {
		WebLinkHostNotifications.cancelNotification(this._id);
		delete WebLink.notifications.list[this._id];
	};

	WebLink.notifications = {
		nextID: 1,
		list: {},
		/* Called by the host when the notification was tapped */
		_onClick: function (id) {
			var notification = WebLink.notifications.list[id];
			delete WebLink.notifications.list[id];
			if (notification && typeof notification.onclick === 'function') {
				notification.onclick({ type: 'click', target: notification });
			}
		}
	};

	window.Notification = HostNotification;
})();

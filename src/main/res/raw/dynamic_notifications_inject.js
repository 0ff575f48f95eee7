(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* The notifications the host shows on the head unit; onlistchanged() runs when they change. */
	var notifications = WebLink.dynNotifications = {
		onlistchanged: null,
		/* [{title, icon, hasCancelButton}] */
		getList: function (filter) {
			return JSON.parse(WebLinkHostDynNotifications.getNotificationsList(filter || 0));
		},
		setDrawingEnabled: function (enable) {
			WebLinkHostDynNotifications.setNotificationManagerDrawingEnabled(!!enable);
		},
		_onListChanged: function () {
			if (typeof notifications.onlistchanged === 'function') {
				notifications.onlistchanged();
			}
		}
	};
})();

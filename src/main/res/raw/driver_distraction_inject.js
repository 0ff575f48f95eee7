(function () {
	var WebLink = window.WebLink = window.WebLink || {};
	var callbacks = WebLink.callbackManager;

	function parse(json) {
		return json ? JSON.parse(json) : null;
	}

	/* What the driver may do while the car moves. Restrictions are {restrictions: flags, blockingMessages: {...}}. */
	WebLink.driverDistraction = {
		getCurrentRestrictionLevel: function () {
			return WebLinkHostDD.getCurrentRestrictionLevel();
		},
		getCurrentScreenRestriction: function () {
			return parse(WebLinkHostDD.getCurrentScreenRestriction());
		},
		getCurrentScreenId: function () {
			return WebLinkHostDD.getCurrentScreenId();
		},
		setCurrentScreenId: function (screenId) {
			WebLinkHostDD.setCurrentScreenId(String(screenId));
		},
		/* widgetType: a widget type name such as 'WT_EDIT' */
		getWidgetRestrictions: function (widgetType, widgetId) {
			return parse(WebLinkHostDD.getWidgetRestrictions(widgetType, widgetId == null ? null : String(widgetId)));
		},
		/* fn(level) runs on every change of the restriction level; returns the id to unregister with */
		registerNotification: function (fn) {
			var id = callbacks.register(fn, true);
			WebLinkHostDD.registerNotification(id);
			return id;
		},
		unregisterNotification: function (id) {
			WebLinkHostDD.unregisterNotification(id);
			callbacks.remove(id);
		}
	};
})();

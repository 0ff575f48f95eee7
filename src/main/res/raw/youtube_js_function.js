(function () {
	var WebLink = window.WebLink = window.WebLink || {};
	var callbacks = WebLink.callbackManager;

	/* The YouTube account the user logged in to on the phone. onChangeLoginState(isLoggedIn) runs when it changes. */
	WebLink.youtubePlugin = {
		onChangeLoginState: null,
		/* onSuccess(token) or onFail(error) */
		getToken: function (onSuccess, onFail) {
			youtubePlugin.getToken(callbacks.register(onSuccess), callbacks.register(onFail));
		},
		getCachedToken: function (onSuccess, onFail) {
			youtubePlugin.getCachedToken(callbacks.register(onSuccess), callbacks.register(onFail));
		},
		getUserName: function () {
			return youtubePlugin.getUserName();
		},
		logOut: function () {
			youtubePlugin.logOut();
		}
	};
})();

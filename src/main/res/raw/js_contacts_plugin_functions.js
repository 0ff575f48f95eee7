(function () {
	var WebLink = window.WebLink = window.WebLink || {};
	var callbacks = WebLink.callbackManager;

	/* The phone's contacts; each fn receives the contact(s) as objects, or null when there is none. */
	WebLink.contactsPlugin = {
		getUserProfile: function (fn) {
			contactsPlugin.getUserProfile(callbacks.register(fn));
		},
		/* Contacts whose name contains filter (all when empty), limit of them from offset */
		getContacts: function (offset, limit, filter, fn) {
			contactsPlugin.getContacts(offset, limit, filter || '', callbacks.register(fn));
		},
		getContactById: function (id, fn) {
			contactsPlugin.getContactById(String(id), callbacks.register(fn));
		},
		searchContactByPhoneNumber: function (phoneNumber, fn) {
			contactsPlugin.searchContactByPhoneNumber(String(phoneNumber), callbacks.register(fn));
		}
	};
})();

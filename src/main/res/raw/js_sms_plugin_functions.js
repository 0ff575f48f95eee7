(function () {
	var WebLink = window.WebLink = window.WebLink || {};
	var callbacks = WebLink.callbackManager;

	/* Text messages. The host dispatches document events 'smsreceived', 'smsdelivered' and 'smserror' */
	/* with the message in event.detail. */
	var sms = WebLink.smsPlugin = {
		setEventNames: function (received, delivered, error) {
			smsPlugin.setReceivedSmsEventName(received);
			smsPlugin.setDeliveredSmsEventName(delivered);
			smsPlugin.setErrorEventName(error);
		},
		/* fn(messages): pageSize messages of a conversation from start, oldest first; the conversation is named by its
		   threadId, as getLastConversations and the contacts give it */
		getReceivedMessagesFrom: function (threadId, start, pageSize, fn) {
			smsPlugin.getReceivedMessagesFrom(String(threadId), start, pageSize, callbacks.register(fn));
		},
		getSentMessagesTo: function (threadId, start, pageSize, fn) {
			smsPlugin.getSentMessagesTo(String(threadId), start, pageSize, callbacks.register(fn));
		},
		getLastConversations: function (start, pageSize, fn) {
			smsPlugin.getLastConversations(start, pageSize, callbacks.register(fn));
		},
		sendMessage: function (phoneNumber, text) {
			smsPlugin.sendMessage(String(phoneNumber), String(text));
		}
	};

	sms.setEventNames('smsreceived', 'smsdelivered', 'smserror');
})();

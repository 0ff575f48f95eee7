(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	function toBytes(data) {
		if (data == null) {
			return [];
		}
		if (typeof data !== 'string') {
			return Array.prototype.slice.call(data);
		}
		var text = unescape(encodeURIComponent(data));
		var bytes = [];
		for (var i = 0; i < text.length; i++) {
			bytes.push(text.charCodeAt(i));
		}
		return bytes;
	}

	function toText(bytes) {
		return decodeURIComponent(escape(String.fromCharCode.apply(null, bytes || [])));
	}

	function call(fn) {
		if (typeof fn === 'function') {
			fn.apply(null, Array.prototype.slice.call(arguments, 1));
		}
	}

	/* Offering a service to other apps. handler.onRequest(path, request, service) answers with */
	/* service.respond(requestID, data) or service.fail(requestID, errorCode, data); request is */
	/* {id, method, body (bytes), text}. handler.onCancel(requestID) and handler.onNotificationRegistered(count) are optional. */
	var services = {};
	WebLink.ServiceManager = {
		/* resources: the paths the service answers; returns the service id, or -1 */
		registerService: function (name, category, resources, description, handler) {
			var serviceID = WLServiceManager.registerService(name, category || '', JSON.stringify(resources || []), description || '');
			if (serviceID >= 0) {
				services[serviceID] = {
					id: serviceID,
					handler: handler,
					respond: function (requestID, data) {
						WLServiceManager.onResponseReceived(serviceID, requestID, toBytes(data));
					},
					fail: function (requestID, errorCode, data) {
						WLServiceManager.onRequestFailed(serviceID, requestID, errorCode, toBytes(data));
					},
					notify: function (name, data) {
						WLServiceManager.onNotify(serviceID, name, toBytes(data));
					}
				};
			}
			return serviceID;
		},
		unregisterService: function (serviceID) {
			WLServiceManager.unregisterService(serviceID);
			delete services[serviceID];
		},
		getService: function (serviceID) {
			return services[serviceID];
		},
		/* Called by the host */
		onProcessRequest: function (serviceID, path, requestID, method, body) {
			var service = services[serviceID];
			if (service && service.handler) {
				call(service.handler.onRequest, path, { id: requestID, method: method, body: body, text: toText(body) }, service);
			}
		},
		onCancelRequest: function (serviceID, requestID) {
			var service = services[serviceID];
			if (service && service.handler) {
				call(service.handler.onCancel, requestID);
			}
		},
		onRegisterNotification: function (serviceID, count) {
			var service = services[serviceID];
			if (service && service.handler) {
				call(service.handler.onNotificationRegistered, count);
			}
		}
	};

	/* Using the services of other apps. Data arrives as bytes; WebLink.wlappservices.toText turns them into text. */
	var searches = {};
	var requests = {};
	var notifications = {};
	WebLink.wlappservices = {
		toText: toText,
		/* onFound(serviceID, flags, name) for each match, then onCompleted(count), or onFailed(error) */
		findServiceByName: function (name, onFound, onCompleted, onFailed) {
			var searchID = WLServiceManager.findServiceByName(name);
			searches[searchID] = { found: onFound, completed: onCompleted, failed: onFailed };
			return searchID;
		},
		/* method: GET, POST, PUT or DELETE; onResponse(bytes) or onFailed(error, bytes) */
		sendRequest: function (serviceID, path, method, data, onResponse, onFailed) {
			var pending = { response: onResponse, failed: onFailed };
			var requestID = WLServiceManager.sendRequest(serviceID, path, method, toBytes(data));
			requests[requestID] = pending;
			return requestID;
		},
		/* fn(name, bytes) on every notification of that name; returns the id to unregister with */
		registerNotification: function (serviceID, name, fn) {
			var notificationID = WLServiceManager.registerNotification(serviceID, name);
			if (notificationID >= 0) {
				notifications[notificationID] = fn;
			}
			return notificationID;
		},
		unregisterNotification: function (serviceID, name, notificationID) {
			WLServiceManager.unregisterNotification(serviceID, name, notificationID);
			delete notifications[notificationID];
		},
		/* Called by the host */
		_onServiceFound: function (searchID, serviceID, flags, name) {
			call((searches[searchID] || {}).found, serviceID, flags, name);
		},
		_onServiceDiscoveryCompleted: function (searchID, count) {
			var search = searches[searchID] || {};
			delete searches[searchID];
			call(search.completed, count);
		},
		_onServiceDiscoveryFailed: function (searchID, error) {
			var search = searches[searchID] || {};
			delete searches[searchID];
			call(search.failed, error);
		},
		_onServiceResponse: function (requestID, bytes) {
			var request = requests[requestID] || {};
			delete requests[requestID];
			call(request.response, bytes);
		},
		_onServiceRequestFailed: function (requestID, error, bytes) {
			var request = requests[requestID] || {};
			delete requests[requestID];
			call(request.failed, error, bytes || []);
		},
		_onServiceNotification: function (notificationID, name, bytes) {
			call(notifications[notificationID], name, bytes);
		}
	};
})();

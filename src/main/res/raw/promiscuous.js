(function () {
	if (typeof window.Promise === 'function') {
		return;
	}

	/* A small Promise for pages whose browser has none: then, catch, resolve, reject, all. */
	function Promise(executor) {
		var self = this;
		self._state = 'pending';
		self._handlers = [];
		function settle(state, value) {
			if (self._state !== 'pending') {
				return;
			}
			self._state = state;
			self._value = value;
			self._handlers.forEach(function (handler) { setTimeout(handler, 0); });
			self._handlers = null;
		}
		function resolve(value) {
			if (value && typeof value.then === 'function') {
				value.then(resolve, reject);
			} else {
				settle('fulfilled', value);
			}
		}
		function reject(reason) {
			settle('rejected', reason);
		}
		try {
			executor(resolve, reject);
		} catch (e) {
			reject(e);
		}
	}

	Promise.prototype.then = function (onFulfilled, onRejected) {
		var self = this;
		return new Promise(function (resolve, reject) {
			function handle() {
				var callback = self._state === 'fulfilled' ? onFulfilled : onRejected;
				if (typeof callback !== 'function') {
					(self._state === 'fulfilled' ? resolve : reject)(self._value);
					return;
				}
				try {
					resolve(callback(self._value));
				} catch (e) {
					reject(e);
				}
			}
			if (self._state === 'pending') {
				self._handlers.push(handle);
			} else {
				setTimeout(handle, 0);
			}
		});
	};

	Promise.prototype['catch'] = function (onRejected) {
		return this.then(null, onRejected);
	};

	Promise.resolve = function (value) {
		return new Promise(function (resolve) { resolve(value); });
	};

	Promise.reject = function (reason) {
		return new Promise(function (resolve, reject) { reject(reason); });
	};

	Promise.all = function (promises) {
		return new Promise(function (resolve, reject) {
			var results = [];
			var remaining = promises.length;
			if (remaining === 0) {
				resolve(results);
			}
			promises.forEach(function (promise, index) {
				Promise.resolve(promise).then(function (value) {
					results[index] = value;
					if (--remaining === 0) {
						resolve(results);
					}
				}, reject);
			});
		});
	};

	window.Promise = Promise;
})();

(function () {
	if (navigator.vehicle) {
		return;
	}

	/* Vehicle data the head unit sends, by interface (e.g. navigator.vehicle.vehicleSpeed.speed): */
	/* get() gives a Promise of the interface's values, subscribe(fn) calls fn(values) on every change. */
	function VehicleInterface() {
		this._values = {};
		this._subscribers = {};
		this._nextHandle = 1;
	}

	VehicleInterface.prototype = {
		get: function () {
			var values = this._values;
			return new Promise(function (resolve) { resolve(values); });
		},
		subscribe: function (fn) {
			var handle = this._nextHandle++;
			this._subscribers[handle] = fn;
			return handle;
		},
		unsubscribe: function (handle) {
			delete this._subscribers[handle];
		}
	};

	var vehicle = {
		vehicleSpeed: new VehicleInterface(),
		/* Called by the host; values arrive as text */
		_setValue: function (interfaceName, property, value) {
			var target = vehicle[interfaceName] = vehicle[interfaceName] || new VehicleInterface();
			var number = parseFloat(value);
			target._values[property] = target[property] = isNaN(number) ? value : number;
			for (var handle in target._subscribers) {
				target._subscribers[handle](target._values);
			}
		}
	};

	navigator.vehicle = vehicle;
})();

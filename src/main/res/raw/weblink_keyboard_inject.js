(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* Text typed on the head unit's keyboard goes into the focused field. */
	WebLink.setKeyboardText = function (text) {
		var element = document.activeElement;
		if (!element || element === document.body) {
			return;
		}
		if (element.isContentEditable) {
			element.textContent = text;
		} else {
			element.value = text;
		}
		element.dispatchEvent(new Event('input', { bubbles: true }));
	};
})();

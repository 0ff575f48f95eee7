(function () {
	/* The page is laid out for the head unit's screen: %1$d x %2$d pixels. */
	var content = 'width=%1$d,height=%2$d,user-scalable=no';
	var meta = document.querySelector('meta[name=viewport]');
	if (!meta) {
		meta = document.createElement('meta');
		meta.name = 'viewport';
		(document.head || document.documentElement).appendChild(meta);
	}
	meta.content = content;
})();

var adlibCallback = function (banner) { return banner; };

/* In-page audio players (.nxaudio). A tap on play/pause or full screen goes to the app through a
   wt-audioplayer:// link; the app reports its state back through updateAudioPlayers(). */
function updateAudioPlayers(playing, bundleId, contentId, duration, elapsed) {
    $('.nxaudio').each(function () {
        var player = $(this);
        var current = bundleId !== null && player.attr('bundle') === bundleId && player.attr('file') === contentId;
        player.toggleClass('nxa-playing', current && playing);
        var remaining = '';
        if (current && duration > 0) {
            var seconds = Math.max(0, Math.round(duration - elapsed));
            remaining = Math.floor(seconds / 60) + ':' + ('0' + (seconds % 60)).slice(-2);
        }
        player.find('.nxa-time-remaining').text(remaining);
    });
}

$(function () {
    $('.nxaudio .nxa-play-pause').on('click', function () {
        var player = $(this).closest('.nxaudio');
        window.location.href = 'wt-audioplayer://toggleplayback/' + player.attr('bundle') + '/' + player.attr('file');
    });
    $('.nxaudio .nxa-fullscreen').on('click', function () {
        window.location.href = 'wt-audioplayer://fullscreen';
    });
});
